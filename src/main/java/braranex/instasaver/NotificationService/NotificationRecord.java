/*
 * Declares a type with no members, which the notification listener only instantiates and holds in
 * a field.
 */
package braranex.instasaver.NotificationService;

public class NotificationRecord {
}
