/*
 * Wraps the NotificationChannel constructor, available from Android API 26, in one static call.
 */
package com.soldanor.freefireth;

import android.app.NotificationChannel;

public class NotificationChannels {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
