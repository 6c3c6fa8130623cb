/*
 * Creates a notification builder tied to a channel id; this Notification.Builder constructor needs
 * API level 26.
 */
package media;

import android.app.Notification;
import android.content.Context;

public abstract class AudioDumpController {
    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
