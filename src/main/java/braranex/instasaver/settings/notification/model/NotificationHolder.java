/*
 * A plain immutable record with public final fields. Nothing is checked, so title and text may be
 * null as read.
 */
package braranex.instasaver.settings.notification.model;

/**
 * What NotificationExtractor read from one posted notification.
 */
public class NotificationHolder {

    public final String title;
    public final CharSequence text;
    /**
     * Filled from Notification.when, in milliseconds since the epoch.
     */
    public final long postTime;
    public final String packageName;

    public NotificationHolder(String title, CharSequence text, long postTime, String packageName) {
        this.title = title;
        this.text = text;
        this.postTime = postTime;
        this.packageName = packageName;
    }
}
