/*
 * Checks scheduling, showing and rearming of local notifications. scheduleLocalNotification arms
 * one alarm per occurrence. _showLocalNtf shows one occurrence index of a task, records the last
 * index per type and clears the task after its final occurrence. alarms and shown read the
 * AlarmManager and NotificationManager shadows. setUp creates the events channel that every task
 * uses.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import host.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class FFLocalNotificationTest {
    /**
     * Taken once per test instance, so every time within a test is relative to the same base.
     */
    private final long now = System.currentTimeMillis();
    private Context context;

    @Before
    public void setUp() {
        context = UnityHost.launch();
        FFLocalNotification.setLocalNotificationChannel("events", NotificationManager.IMPORTANCE_DEFAULT, "Events", "Game events");
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private int shown() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /**
     * Schedules the notification, then builds a task with the same fields and id 1000 + type, so
     * tests can call _showLocalNtf with it directly.
     */
    private _NtfTask task(int type, long time, int repeatTimes) {
        FFLocalNotification.scheduleLocalNotification(type, "g", "Title", "Text", time, 60000, repeatTimes, "ffgame://x", "events");
        _NtfTask ntf = new _NtfTask();
        ntf.notify_type = type;
        ntf.notification_id = 1000 + type;
        ntf.guid = "g";
        ntf.channel_id = "events";
        ntf.time_ms = time;
        ntf.repeat_interval_ms = 60000;
        ntf.repeat_times = repeatTimes;
        ntf.uri = "ffgame://x";
        return ntf;
    }

    @Test
    public void repeatsOnceAnIntervalUntilTheLastIndexThenForgetsTheTask() {
        _NtfTask ntf = task(5, now + 60000, 2);
        // A repeat count of 2 gives three occurrences, the last at now + 60000 + 2 × 60000 = now +
        // 180000.
        assertEquals(3, alarms().size());
        assertEquals(now + 180000, alarms().get(2).triggerAtTime);

        FFLocalNotification._showLocalNtf(context, ntf, 1);
        assertEquals(1, shown());
        assertEquals("{\"5\":1}", FFLocalNotification.readLocalNotificationRecords());
        // Index 2 is the last occurrence, so the record moves to 2 and all of the task's alarms
        // go; rescheduling afterwards finds nothing to rearm.
        FFLocalNotification._showLocalNtf(context, ntf, 2);
        assertEquals("{\"5\":2}", FFLocalNotification.readLocalNotificationRecords());
        assertTrue(alarms().isEmpty());
        FFLocalNotification._rescheduleAllLocalNtfs(context);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void anIndexPastTheRepeatsOnlyClearsTheTask() {
        _NtfTask ntf = task(5, now, 0);
        // With a repeat count of 0, index 1 is past the end, so nothing shows and the alarm is
        // cleared.
        FFLocalNotification._showLocalNtf(context, ntf, 1);
        assertEquals(0, shown());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void aNotificationLaterThanItsTimeoutIsRecordedButNotShown() {
        // Timeouts are given in minutes per type: 10 for type 5 and 0 for type 6.
        FFLocalNotification.setupTimeoutSettings("{\"TimeoutMins\":{\"5\":10,\"6\":0}}");
        // Type 5 arriving 20 minutes late against a 10 minute timeout is not shown; 5 minutes late
        // it is shown, and type 6 with timeout 0 is shown even 20 minutes late.
        FFLocalNotification._showLocalNtf(context, task(5, now - 20 * 60000, 0), 0);
        assertEquals(0, shown());
        FFLocalNotification._showLocalNtf(context, task(5, now - 5 * 60000, 0), 0);
        assertEquals(1, shown());
        FFLocalNotification._showLocalNtf(context, task(6, now - 20 * 60000, 0), 0);
        assertEquals(2, shown());
        // Every call records its delay and timeout in minutes, whether or not the notification was
        // shown.
        assertEquals("{\"NtfDelays\":[{\"Type\":5,\"Delay\":20,\"Timeout\":10},{\"Type\":5,\"Delay\":5,\"Timeout\":10},"
                + "{\"Type\":6,\"Delay\":20,\"Timeout\":0}]}", FFLocalNotification.getDelayRecords());
    }

    @Test
    public void aBlockedChannelSkipsTheNotification() {
        // IMPORTANCE_NONE makes the channel count as disabled.
        FFLocalNotification.setLocalNotificationChannel("muted", NotificationManager.IMPORTANCE_NONE, "Muted", "");
        assertFalse(FFLocalNotification.isNotificationChannelEnabled("muted"));
        _NtfTask ntf = task(7, now, 0);
        ntf.channel_id = "muted";
        FFLocalNotification._showLocalNtf(context, ntf, 0);
        assertEquals(0, shown());
    }

    @Test
    public void theAlarmShowsItAndBootRearmsTheRest() throws Exception {
        task(5, now, 0);
        task(6, now + 600000, 0);
        // Clearing the alarms leaves the saved tasks in place, so the boot broadcast rearms both
        // from them.
        ShadowAlarmManager.reset();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms().size());

        // Firing the first alarm shows its notification; unscheduling type 6 then removes the
        // remaining alarm.
        alarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown());
        FFLocalNotification.unscheduleLocalNotification(6, "g");
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void channelSettingsOpenForTheChannelId() {
        FFLocalNotification.gotoChannelNotificationSettings("events");
        Intent intent = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedActivity();
        assertEquals("events", intent.getStringExtra(android.provider.Settings.EXTRA_CHANNEL_ID));
    }
}
