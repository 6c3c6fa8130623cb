package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.soldanor.freefireth.AppIconMgr;
import com.soldanor.freefireth.FFAPI;
import com.soldanor.freefireth.FFFirebaseMessagingService;
import com.soldanor.freefireth.FFLocalNotification;
import com.soldanor.freefireth.FFMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Plays what a script line cannot: C#'s due times counted from now, and Android's part (a link
 * opened, the clock and its alarms, a tap on a notification or a dialog button, a push message).
 */
public final class Device {
    /** FFLocalNotification.scheduleLocalNotification at inMs from now, as C# reckons the time. */
    public static void scheduleLocalNotificationIn(int type, String guid, String title, String content, long inMs,
                                                   int intervalMs, int repeatTimes, String uri, String channel) {
        FFLocalNotification.scheduleLocalNotification(type, guid, title, content, now() + inMs,
                intervalMs, repeatTimes, uri, channel);
    }

    /** AppIconMgr.changeAppIconAt inMs from now. */
    public static boolean changeAppIconIn(String name, long inMs) {
        return AppIconMgr.changeAppIconAt(name, System.currentTimeMillis() + inMs);
    }

    private static long passed;

    /** The wall clock as the alarms see it: the app reads the real one, this adds the time passed. */
    private static long now() {
        return System.currentTimeMillis() + passed;
    }

    /** Lets ms pass and fires each alarm then due; returns how many fired. */
    public static int passTime(long ms) {
        passed += ms;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        int fired = 0;
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = alarms.peekNextScheduledAlarm()) != null && alarm.getTriggerAtMs() <= now()) {
            alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
            fired++;
        }
        return fired;
    }

    /** A restart of the device: the alarms are gone, then BOOT_COMPLETED is broadcast. */
    public static void reboot() {
        ShadowAlarmManager.reset();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many alarms are set. */
    public static int alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /** The notifications shown, by title. */
    public static String notifications() {
        StringBuilder titles = new StringBuilder();
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.append(n.extras.getString(Notification.EXTRA_TITLE)).append(';');
        }
        return titles.toString();
    }

    /** Taps the newest notification. */
    public static void tapNotification() throws PendingIntent.CanceledException {
        java.util.List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        all.get(all.size() - 1).contentIntent.send();
    }

    /** Opens a link with the app, as the system does for a VIEW intent. */
    public static void openUrl(String url) {
        app().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app(), FFMainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * FFAPI.requestPermissions, then the system's permission dialog answers for every permission
     * asked: granted or denied.
     */
    public static void requestPermissionsAnswer(String[] permissions, int requestCode, boolean grant) {
        FFAPI.requestPermissions(permissions, requestCode);
        shadowOf(app()).getNextStartedActivity(); // the system's dialog
        int[] results = new int[permissions.length];
        if (grant) shadowOf(app()).grantPermissions(permissions);
        else java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        FFAPI.MainActivity.onRequestPermissionsResult(requestCode, permissions, results);
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE -1, NEGATIVE -2, NEUTRAL -3) of the dialog shown last. */
    public static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers a push message with this id to the app's messaging service. */
    public static void receivePush(String messageId, String body) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", messageId).putExtra("body", body);
        Robolectric.buildService(FFFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
