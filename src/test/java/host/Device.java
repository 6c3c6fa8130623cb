/*
 * Wraps the app's time-based calls so tests can give due times relative to a clock the test
 * controls, and plays the system events the app reacts to. The app reads the real wall clock,
 * while a static offset, passed, moves the clock seen by alarms forward, so
 * scheduleLocalNotificationIn and passTime must agree on that offset for an alarm to come due.
 * Alarms live in Robolectric's shadow alarm managers, which alarmService merges into one queue
 * that passTime, reboot and alarms read. The other methods each post one intent, broadcast, result
 * or click, then idle the main looper so the app's handlers run before the method returns.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.ads.identifier.AdvertisingIdClient;

import com.soldanor.freefireth.AppIconMgr;
import com.soldanor.freefireth.FFAPI;
import com.soldanor.freefireth.FFFirebaseMessagingService;
import com.soldanor.freefireth.FFLocalNotification;
import com.soldanor.freefireth.FFMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Queue;

/**
 * Plays what a script line cannot: C#'s due times counted from now, and Android's part (a link
 * opened, the clock and its alarms, a tap on a notification or a dialog button, a push message).
 */
public final class Device {
    /** FFLocalNotification.scheduleLocalNotification at inMs from now, as C# reckons the time. */
    public static void scheduleLocalNotificationIn(int type, String guid, String title, String content, long inMs,
                                                   int intervalMs, int repeatTimes, String uri, String channel) {
        // The due time is taken from now(), not the real clock, so after passTime(60000) a
        // notification set for 1000 ms later is due at the real time plus 61000 ms, which the next
        // passTime(1000) reaches.
        FFLocalNotification.scheduleLocalNotification(type, guid, title, content, now() + inMs,
                intervalMs, repeatTimes, uri, channel);
    }

    /** AppIconMgr.changeAppIconAt inMs from now. */
    public static boolean changeAppIconIn(String name, long inMs) {
        return AppIconMgr.changeAppIconAt(name, System.currentTimeMillis() + inMs);
    }

    /**
     * Milliseconds the test has let pass, summed over every passTime call; it only grows, and it
     * is static, so it is shared by every caller in the process.
     */
    private static long passed;

    /** The wall clock as the alarms see it: the app reads the real one, this adds the time passed. */
    private static long now() {
        // With passed at 5000 and the real clock at T, alarms compare their trigger times against
        // T + 5000.
        return System.currentTimeMillis() + passed;
    }

    /** Lets ms pass and fires each alarm then due; returns how many fired. */
    public static int passTime(long ms) {
        // The offset is raised before any alarm is checked, so an alarm due exactly at the end of
        // the span counts as due.
        passed += ms;
        // Runs main-looper work posted for the same span, so delayed handlers see the time pass as
        // well as the alarms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        ShadowAlarmManager alarms = alarmService();
        int fired = 0;
        ShadowAlarmManager.ScheduledAlarm alarm;
        // The next alarm is peeked again after each firing, so an alarm set by a receiver during
        // the loop also fires if it falls inside the span; the loop stops at the first alarm not
        // yet due. For example, with passed at 0 and one alarm 3000 ms ahead, passTime(5000) fires
        // it and returns 1, while passTime(2000) returns 0 and leaves it set.
        while ((alarm = alarms.peekNextScheduledAlarm()) != null && alarm.getTriggerAtMs() <= now()) {
            alarms.fireAlarm(alarm);
            // Idling after each firing lets the receiver of that alarm run before the next one is
            // peeked.
            shadowOf(Looper.getMainLooper()).idle();
            fired++;
        }
        return fired;
    }

    /** A restart of the device: the alarms are gone, then BOOT_COMPLETED is broadcast. */
    public static void reboot() {
        ((Queue<?>) ReflectionHelpers.getField(alarmService(), "scheduledAlarms")).clear();
        // The queue is emptied first, so a receiver of the broadcast that sets its alarms again
        // adds them to an empty queue instead of doubling them.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many alarms are set. */
    public static int alarms() {
        return alarmService().getScheduledAlarms().size();
    }

    /**
     * The device's one alarm service. Robolectric keeps alarms in each AlarmManager, and the main activity has its
     * own (its own context), so its manager is made to share the application's alarms.
     */
    private static ShadowAlarmManager alarmService() {
        // The application's manager is the one every caller reads; its queue becomes the shared
        // one.
        ShadowAlarmManager device = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        Queue<Object> shared = ReflectionHelpers.getField(device, "scheduledAlarms");
        // Before the main activity exists, only the application's alarms are counted.
        if (FFAPI.MainActivity != null) {
            ShadowAlarmManager own = shadowOf((AlarmManager) FFAPI.MainActivity.getSystemService(Context.ALARM_SERVICE));
            Queue<Object> ownAlarms = ReflectionHelpers.getField(own, "scheduledAlarms");
            // After the first merge, the activity's field points at the shared queue, so this test
            // fails and nothing is copied twice; alarms set on the activity's manager before then
            // are carried over once by addAll.
            if (ownAlarms != shared) {
                shared.addAll(ownAlarms);
                // From here on, alarms the activity sets land directly in the queue that passTime
                // and alarms() read.
                ReflectionHelpers.setField(own, "scheduledAlarms", shared);
            }
        }
        return device;
    }

    /** The notifications shown, by title. */
    public static String notifications() {
        // Titles are joined with a trailing ';', so two notifications titled A and B give "A;B;",
        // none gives "", and a notification without a title adds "null;".
        StringBuilder titles = new StringBuilder();
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.append(n.extras.getString(Notification.EXTRA_TITLE)).append(';');
        }
        return titles.toString();
    }

    /** Taps the newest notification (the one posted last). */
    public static void tapNotification() throws PendingIntent.CanceledException {
        StatusBarNotification newest = null;
        // At least one notification must be active. The >= makes a later notification in the list
        // win over an earlier one with the same post time.
        for (StatusBarNotification n : ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
            if (newest == null || n.getPostTime() >= newest.getPostTime()) newest = n;
        // Sends the notification's content intent as a tap would; an activity it starts is picked
        // up later by Launcher.startActivities.
        newest.getNotification().contentIntent.send();
    }

    /** Opens a link with the app, as the system does for a VIEW intent. */
    public static void openUrl(String url) {
        // An explicit class makes the link reach FFMainActivity without resolving, and NEW_TASK is
        // needed because an application context, not an activity, starts it.
        app().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app(), FFMainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * FFAPI.requestPermissions, then the system's permission dialog answers for every permission
     * asked: granted or denied. The answer comes back as the dialog's result, which ends the request.
     */
    public static void requestPermissionsAnswer(String[] permissions, int requestCode, boolean grant) {
        FFAPI.requestPermissions(permissions, requestCode);
        // Takes the intent that the request just started, which receiveResult later matches to the
        // pending request.
        Intent dialog = shadowOf(app()).getNextStartedActivity(); // the system's dialog
        int[] results = new int[permissions.length];
        // A new int array is filled with 0, which is PackageManager.PERMISSION_GRANTED, so
        // granting only has to record the grant on the application, while denying sets each result
        // to PERMISSION_DENIED and leaves the grants as they were.
        if (grant) shadowOf(app()).grantPermissions(permissions);
        else java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // FFAPI.MainActivity must be set before this call; the result is delivered to it in answer
        // to the dialog intent taken above.
        shadowOf(FFAPI.MainActivity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The battery reports its level (of 100) and BatteryManager.BATTERY_STATUS_*, as the system's sticky broadcast. */
    public static void battery(int level, int status) {
        // The scale is always 100, so the level reads as a percentage: battery(42, status) gives
        // 42/100. Being sticky, the intent is also returned to a receiver registered after this
        // call.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
        // Runs the receivers registered on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an Advertising ID provider app in this package whose service answers with this id. */
    public static void installAdvertisingIdProvider(String packageName, String id, boolean limitAdTracking) {
        ComponentName service = new ComponentName(packageName, packageName + ".AdvertisingIdService");
        // Registers the service component, then an intent filter with the provider action, so a
        // service query for that action finds this package.
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app().getPackageManager()).addIntentFilterForService(service, new IntentFilter("androidx.ads.identifier.provider.GET_AD_ID"));
        AdvertisingIdClient.setProviderAnswer(packageName, id, limitAdTracking);
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE -1, NEGATIVE -2, NEUTRAL -3) of the dialog shown last. */
    public static void clickDialog(int which) {
        // Uses the most recent dialog Robolectric has recorded; idling afterwards runs whatever
        // the button's listener posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers a push message with this id to the app's messaging service. */
    public static void receivePush(String messageId, String body) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", messageId).putExtra("body", body);
        // Builds a new service instance on each call and runs onStartCommand with flags 0 and
        // start id 1, delivering the RECEIVE intent with the message id and body extras.
        Robolectric.buildService(FFFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static Application app() {
        // Robolectric makes a new Application for each test, so this is read on every call rather
        // than kept.
        return RuntimeEnvironment.getApplication();
    }
}
