/*
 * A single static step that copies the fields needed from a posted Notification into a
 * NotificationHolder. It keeps no state.
 */
package braranex.instasaver.settings.notification;

import android.app.Notification;
import android.os.Bundle;

import braranex.instasaver.settings.notification.model.NotificationHolder;

public class NotificationExtractor {

    /**
     * Reads the title, text and time of a notification from its extras and when field.
     */
    public static NotificationHolder extract(Notification notification, String packageName) {
        Bundle extras = notification.extras;
        // Bundle.getString yields null when the title was stored as a CharSequence that is not a
        // String. The text is kept as a CharSequence. when is the notification's own timestamp.
        return new NotificationHolder(extras.getString(Notification.EXTRA_TITLE),
                extras.getCharSequence(Notification.EXTRA_TEXT), notification.when, packageName);
    }
}
