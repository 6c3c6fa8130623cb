/*
 * Schedules, shows and cancels local notifications through AlarmManager, keeping every pending
 * task in SharedPreferences as JSON, keyed first by notification id and then by guid. Scheduling
 * files the task in that map, saves it and sets one wake-up alarm per occurrence, and each alarm's
 * broadcast to FFBroadcastReceiver carries the task and its occurrence index, the same pair
 * _showLocalNtf takes. Showing checks the channel and how late the occurrence is against per-type
 * timeout settings, records the delay and a per-type count, posts the notification, and on the
 * last occurrence removes the stored task and cancels its alarms. Public methods use
 * FFAPI.MainActivity as their context, while package-level ones take a context from the caller. A
 * boolean preference, off by default, turns on extra logging to a file.
 */
package com.soldanor.freefireth;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.soldanor.freefireth.variant.FreeFireBuildVariant;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class FFLocalNotification {
    /**
     * Preference file that holds all notification state; each key below stores one JSON document
     * in it.
     */
    public static final String SHARED_PREFERENCE_NAME = "FreeFireSharedPreference";
    /**
     * Key for the task map, notification id to guid to task, written whole by _saveNtfTasks.
     */
    public static final String SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATIONS = "LocalNotifications";
    /**
     * Key for the map from notify type to the number of times a notification of that type was
     * posted.
     */
    public static final String SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATION_RECORDS = "LocalNotificationRecords";
    /**
     * Key for the DelayRecords_V1 JSON that grows by one entry for each occurrence checked in
     * _recordAndCheckDelay.
     */
    public static final String SHARED_PREFERENCE_KEY_LOCAL_NTF_DELAY_RECORDS = "LocalNtfdelayRecords";
    /**
     * Key for the TimeoutSettings_V1 JSON stored by setupTimeoutSettings.
     */
    public static final String SHARED_PREFERENCE_KEY_LOCAL_NTF_TIMEOUTS = "LocalNtfTimeouts";
    /**
     * Extra name for the bundle holding the parcelable task inside each alarm intent.
     */
    public static final String INTENT_EXTRA_LOCAL_NOTIFICATION_NAME = "LocalNotification";
    /**
     * Extra name for the occurrence index, 0 to repeat_times, inside each alarm intent.
     */
    public static final String INTENT_EXTRA_LOCAL_NOTIFICATION_INDEX_NAME = "LocalNotificationIndex";
    /**
     * Extra put on the activity intent opened by tapping, carrying the task's notify_type.
     */
    public static final String INTENT_EXTRA_NOTIFY_TYPE = "FreeFireNotifyType";
    public static final String LOG_TAG = "FFLocalNtf";
    /**
     * A separate preference file, named after the log tag, holds only the log switch.
     */
    private static final String SHARED_PREFS_NAME = LOG_TAG;
    private static final String SHARED_PREFS_KEY_LOG = "log";

    public static void log(final Context context, final String message) {
        log(context, message, null);
    }

    /**
     * Always writes to logcat first; when the switch stored by setLog is on, it logs again at info
     * or warn level and appends a timestamped line to the log file, followed by one tab-indented
     * line per stack frame when a throwable is given.
     */
    public static void log(final Context context, final String message, final Throwable throwable) {
        // android native log
        if (throwable != null) {
            Log.w(LOG_TAG, message, throwable);
        } else {
            Log.v(LOG_TAG, message);
        }

        // The default is false, so nothing reaches the file until setLog(true) has been called.
        if (!context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).getBoolean(SHARED_PREFS_KEY_LOG, false)) {
            return;
        }
        if (throwable != null) {
            Log.w(LOG_TAG, message, throwable);
        } else {
            Log.i(LOG_TAG, message);
        }

        final File logFile = new File(context.getExternalFilesDir(null), LOG_TAG + ".log");

        // If creating the file fails, the message is dropped, because the append below would have
        // nowhere to go.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (final IOException createException) {
                Log.e(LOG_TAG, "logFile.createNewFile", createException);
                return;
            }
        }

        // The stream opens in append mode, so earlier lines are kept, and try-with-resources
        // closes the writer and the stream even when a write throws.
        try (final FileOutputStream stream = new FileOutputStream(logFile, true);
             final OutputStreamWriter writer = new OutputStreamWriter(stream)) {
            // The shared formatter uses the default locale and time zone, so stamps read as local
            // time.
            final String dt = sdf.format(new Date());
            if (throwable == null) {
                writer.write("[" + dt + "] " + message + "\n");
            } else {
                writer.write("[" + dt + "] " + message + ": " + throwable.getMessage() + "\n");
                for (final StackTraceElement traceElement : throwable.getStackTrace()) {
                    writer.write("\t" + traceElement.toString() + "\n");
                }
            }
            writer.flush();
        } catch (final IOException writeException) {
            Log.e(LOG_TAG, "log writing exception", writeException);
        }
    }

    /**
     * Maps a notify type to a lateness limit in minutes; an occurrence delivered later than that
     * is recorded but not shown.
     */
    private static class TimeoutSettings_V1 {
        @SerializedName("TimeoutMins")
        public HashMap<Integer, Integer> TimeoutMins;
    }

    /**
     * Log of how late each occurrence was when checked, kept until clearLocalNtfDelayRecords
     * empties it.
     */
    private static class DelayRecords_V1 {
        /**
         * One checked occurrence: its notify type, how many whole minutes after its scheduled time
         * it was checked, and the timeout that applied, or 0 when none was set.
         */
        public static class Delay {
            @SerializedName("Type")
            public int Type;
            @SerializedName("Delay")
            public int Delay;
            @SerializedName("Timeout")
            public int Timeout;
        }

        @SerializedName("NtfDelays")
        public ArrayList<Delay> NtfDelays;
    }

    /**
     * One formatter shared by every log line and delay message in this class.
     */
    private static SimpleDateFormat sdf;

    static {
        try {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());
        } catch (final Throwable throwable) {
            Log.e(LOG_TAG, "static load", throwable);
        }
    }

    /**
     * Every task of one type shares this id, for example type 7 gives 1007, so tags such as the
     * guid are what tell their posted notifications apart.
     */
    private static int _NtfId(final int notify_type) {
        return (1000 + notify_type);
    }

    /**
     * Gives each occurrence its own alarm request code, for example id 1007 and index 2 give
     * 1007002; tasks of one type with different guids share these codes and differ only by their
     * intent data.
     */
    private static int _LegacyNtfReqCode(final _NtfTask ntf, final int index) {
        return ntf.notification_id * 1000 + index;
    }

    /**
     * Removes every notification this app has posted; alarms still pending are left in place.
     */
    public static void _hideAllLocalNotifications(final Context context) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.cancelAll();
    }

    /**
     * Cancels with the same tag-and-id pair that _showLocalNtf posts with, guid as tag when it is
     * non-empty, because a cancel only matches that exact pair.
     */
    public static void _hideLocalNtf(final Context context, final _NtfTask ntf) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        if (ntf.guid != null && ntf.guid.length() > 0) {
            nm.cancel(ntf.guid, ntf.notification_id);
        } else {
            nm.cancel(ntf.notification_id);
        }
    }

    /**
     * Drops every guid stored under the id; a null map is ignored.
     */
    private static void _wipeNtfTask(HashMap<Integer, HashMap<String, _NtfTask>> ntfs, int nid) {
        if (ntfs == null) {
            return;
        }
        ntfs.remove(nid);
    }

    /**
     * Drops one guid and, once its bucket is empty, the id entry as well, so empty buckets are not
     * saved.
     */
    private static void _wipeNtfTask(HashMap<Integer, HashMap<String, _NtfTask>> ntfs, int nid, String guid) {
        if (ntfs == null) {
            return;
        }
        HashMap<String, _NtfTask> guidMap = ntfs.get(nid);
        if (guidMap == null) {
            return;
        }
        guidMap.remove(guid);
        if (guidMap.size() <= 0) {
            ntfs.remove(nid);
        }
    }

    /**
     * A task with the same id and guid replaces the one stored before; the put back into the outer
     * map is needed when the bucket was just created.
     */
    private static void _fileNtfTask(HashMap<Integer, HashMap<String, _NtfTask>> ntfs, _NtfTask ntf) {
        if (ntfs == null) {
            return;
        }
        HashMap<String, _NtfTask> guidMap = ntfs.get(ntf.notification_id);
        if (guidMap == null) {
            guidMap = new HashMap<>();
        }
        guidMap.put(ntf.guid, ntf);
        ntfs.put(ntf.notification_id, guidMap);
    }

    /**
     * Returns null when either the id bucket or the guid inside it is missing.
     */
    private static _NtfTask _findNtfTask(HashMap<Integer, HashMap<String, _NtfTask>> ntfs, int nid, String guid) {
        if (ntfs == null) {
            return null;
        }
        HashMap<String, _NtfTask> guidMap = ntfs.get(nid);
        if (guidMap == null) {
            return null;
        }
        return guidMap.get(guid);
    }

    /**
     * Sets alarms again for every stored task and saves the map back unchanged;
     * FLAG_CANCEL_CURRENT in _scheduleLocalNtf replaces matching alarms instead of adding copies.
     */
    static void _rescheduleAllLocalNtfs(final Context context) {
        HashMap<Integer, HashMap<String, _NtfTask>> ntfs = _loadNtfTasks(context);
        for (HashMap<String, _NtfTask> guidMap : ntfs.values()) {
            for (_NtfTask ntf : guidMap.values()) {
                _scheduleLocalNtf(context, ntf);
            }
        }
        _saveNtfTasks(context, ntfs);
    }

    /**
     * Serializes the whole map and writes it with commit, which blocks until stored and replaces
     * the previous value entirely.
     */
    static void _saveNtfTasks(final Context context, final HashMap<Integer, HashMap<String, _NtfTask>> ntfs) {
        Gson gson = new Gson();
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String jsonString = gson.toJson(ntfs);
        sp.edit().putString(SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATIONS, jsonString).commit();
    }

    /**
     * Passing null writes a null string, which SharedPreferences treats as removing the key, so
     * the next read returns null.
     */
    private static void _saveLocalNotificationRecords(final Context context, final HashMap<Integer, Integer> records) {
        Gson gson = new Gson();
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String jsonString = records == null ? null : gson.toJson(records);
        sp.edit().putString(SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATION_RECORDS, jsonString).commit();
    }

    /**
     * Errors are logged and not thrown, so a failed save never stops the notification from being
     * shown.
     */
    private static void _saveDelayRecords(final Context context, final DelayRecords_V1 records) {
        try {
            Gson gson = new Gson();
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            String jsonString = records == null ? null : gson.toJson(records);
            sp.edit().putString(SHARED_PREFERENCE_KEY_LOCAL_NTF_DELAY_RECORDS, jsonString).commit();
        } catch (final Throwable ex) {
            Log.e(LOG_TAG, "_saveDelayRecords", ex);
        }
    }

    private static void _saveTimeoutSettings(final Context context, final TimeoutSettings_V1 settings) {
        try {
            Gson gson = new Gson();
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            String jsonString = settings == null ? null : gson.toJson(settings);
            sp.edit().putString(SHARED_PREFERENCE_KEY_LOCAL_NTF_TIMEOUTS, jsonString).commit();
        } catch (final Throwable ex) {
            Log.e(LOG_TAG, "_saveTimeoutSettings", ex);
        }
    }

    /**
     * Sets repeat_times + 1 alarms, one at time_ms + i * repeat_interval_ms for each index i; for
     * example time T, interval 60000 and repeat_times 2 give alarms at T, T+60000 and T+120000. On
     * Android M and later the alarms may fire while the device idles, and an alarm whose time has
     * passed fires at once. Any failure is logged, and the stored task is left as it was.
     */
    static void _scheduleLocalNtf(final Context context, final _NtfTask ntf) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            log(context,
                    String.format("+: type: %d, guid: %s, time: %s(%d), rpt: %s, intv: %s",
                            ntf.notify_type,
                            ntf.guid,
                            sdf.format(new Date(ntf.time_ms)), ntf.time_ms,
                            ntf.repeat_times,
                            ntf.repeat_interval_ms));
            // A local copy is advanced on each pass, so the task's own time_ms stays the first
            // occurrence.
            long time_ms = ntf.time_ms;
            for (int i = 0; i <= ntf.repeat_times; ++i) {
                // The index travels in the intent so the receiver can tell which occurrence fired.
                Intent intent = getLocalNtfIntent(context, ntf, i);
                // FLAG_CANCEL_CURRENT drops an existing PendingIntent with the same code and
                // matching intent, so scheduling again replaces alarms rather than adding a second
                // set.
                PendingIntent pending = PendingIntent.getBroadcast(context, _LegacyNtfReqCode(ntf, i), intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time_ms, pending);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, time_ms, pending);
                }
                time_ms += ntf.repeat_interval_ms;
            }
        } catch (final Throwable throwable) {
            Log.w(LOG_TAG, "_scheduleLocalNtf", throwable);
        }
    }

    /**
     * Called with the task and the occurrence index from an alarm, or with repeat_times + 1 to
     * clean up. It clears the previous occurrence's notification, checks the channel and how late
     * this occurrence is, posts the new notification, and removes the stored task and its alarms
     * once the last index is handled.
     */
    public static void _showLocalNtf(final Context context, final _NtfTask ntf, final int currentIndex) {
        // Runs before the channel check, so the previous occurrence is removed even when nothing
        // new gets shown.
        _hideLocalNtf(context, ntf);

        // A disabled channel returns here and leaves the stored task and its remaining alarms in
        // place.
        if (!isChannelEnabled(context, ntf.channel_id)) {
            return;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Tapping opens FFMainActivity with the task's uri as data and its notify type as an
        // extra.
        Intent mainIntent = new Intent(context, FFMainActivity.class);
        mainIntent.setData(Uri.parse(ntf.uri));
        mainIntent.putExtra(INTENT_EXTRA_NOTIFY_TYPE, ntf.notify_type);

        // The map is read fresh from preferences on each call, since this runs from an alarm and
        // does not share memory with the scheduling call.
        HashMap<Integer, HashMap<String, _NtfTask>> ntfs = _loadNtfTasks(context);

        // An index past the last occurrence only cleans up: it removes the stored task, saves, and
        // cancels its alarms without posting anything.
        if (currentIndex > ntf.repeat_times) {
            if (ntf.guid != null && ntf.guid.length() > 0) {
                _wipeNtfTask(ntfs, ntf.notification_id, ntf.guid);
            } else {
                _wipeNtfTask(ntfs, ntf.notification_id);
            }
            _saveNtfTasks(context, ntfs);
            _unscheduleLocalNtf(context, ntf);
            return;
        }

        // The delay is recorded whether or not it passes; a late occurrence is counted in the
        // delay log but neither posted nor counted as shown.
        if (!_recordAndCheckDelay(context, ntf, currentIndex)) {
            // A skipped last occurrence still clears the stored task and its alarms.
            if (currentIndex >= ntf.repeat_times) {
                _showLocalNtf(context, ntf, ntf.repeat_times + 1);
            }
            return;
        }

        // The request code is the notification id, and FLAG_UPDATE_CURRENT makes an existing
        // matching PendingIntent take this intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, ntf.notification_id, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, ntf.channel_id)
                .setContentTitle(ntf.title)
                .setContentText(ntf.content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Below Android O the sound is set on each notification, with the stream type as the
        // second argument; from O on, the channel built in setLocalNotificationChannel supplies
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" +
                    FreeFireBuildVariant.GetPackageName() +
                    "/" +
                    FFAPI.R(context, "raw", "fflogo")), 5);
        }

        // The large icon is only added on Android M and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), FFAPI.R_drawable(context, "notify_icon")));
        }

        notificationBuilder.setSmallIcon(FFAPI.R_drawable(context, "small_icon"));

        // The per-type count goes up before the notification is built and posted.
        _recordLocalNotification(context, ntf.notify_type);

        Notification notification = notificationBuilder.build();

        // The guid tag lets tasks of one type that share an id appear side by side.
        if (ntf.guid != null && ntf.guid.length() > 0) {
            notificationManager.notify(ntf.guid, ntf.notification_id, notification);
        } else {
            notificationManager.notify(ntf.notification_id, notification);
        }

        log(context,
                String.format("@ ntf: type %d guid %s, %d of %d",
                        ntf.notify_type,
                        ntf.guid,
                        currentIndex,
                        ntf.repeat_times));

        // At the last occurrence the task is removed from storage and every alarm still registered
        // for its indexes is cancelled.
        if (currentIndex >= ntf.repeat_times) {
            if (ntf.guid != null && ntf.guid.length() > 0) {
                _wipeNtfTask(ntfs, ntf.notification_id, ntf.guid);
            } else {
                _wipeNtfTask(ntfs, ntf.notification_id);
            }
            _saveNtfTasks(context, ntfs);
            _unscheduleLocalNtf(context, ntf);
        }
    }

    /**
     * Works out how many whole minutes after its scheduled time this occurrence arrived and
     * appends that to the delay log. It returns false only when a positive timeout is set for the
     * type and the delay is longer. For example, a 10:00 start with a one-hour interval and index
     * 1 is due at 11:00; a check at 11:07:30 gives 450000 ms, which is 7 minutes, and a 5-minute
     * timeout turns that down. If anything throws, it returns true, so the notification is shown.
     */
    private static boolean _recordAndCheckDelay(final Context context, final _NtfTask ntf, final int currentIndex) {
        boolean recorded = false;
        try {
            // The cast to long keeps index times interval from overflowing int before it is added.
            long time = ntf.time_ms + ((long) currentIndex * ntf.repeat_interval_ms);
            long now = System.currentTimeMillis();
            // Integer division truncates toward zero, so anything under a minute late counts as 0,
            // and an early delivery gives 0 or a negative number.
            int delay = (int)((now - time) / (1 * 60 * 1000));
            log(context,
                    String.format("@: %d(%s) scheduled: %s(%d), deliver: %s(%d): delayed %d mins.",
                            ntf.notify_type, ntf.guid,
                            sdf.format(new Date(time)), time,
                            sdf.format(new Date(now)), now,
                            delay));

            boolean fine = true;
            TimeoutSettings_V1 settings = _loadTimeoutSettings(context);
            DelayRecords_V1.Delay t = new DelayRecords_V1.Delay();
            t.Type = ntf.notify_type;
            t.Delay = delay;
            // Without a timeout for the type, Timeout stays 0 and the occurrence passes.
            if (settings != null && settings.TimeoutMins != null && settings.TimeoutMins.containsKey(t.Type)) {
                t.Timeout = settings.TimeoutMins.get(ntf.notify_type);
                log(context, String.format("@: %d(%s) timeout: %d mins.", ntf.notify_type, ntf.guid, t.Timeout));

                // A timeout of 0 or less turns the check off for that type.
                if (t.Timeout > 0 && t.Delay > t.Timeout) {
                    // late for notification
                    fine = false;
                }
            }

            DelayRecords_V1 records = _loadDelayRecords(context);
            if (records == null) {
                records = new DelayRecords_V1();
            }
            if (records.NtfDelays == null) {
                records.NtfDelays = new ArrayList<>();
            }
            // The entry is appended on every check, passed or not, so the list keeps growing until
            // it is cleared.
            records.NtfDelays.add(t);
            _saveDelayRecords(context, records);

            return fine;
        } catch (final Throwable ex) {
            Log.e(LOG_TAG, "_recordAndCheckDelay", ex);
            recorded = true;
        }
        return recorded;
    }

    /**
     * Reads the counts, adds one for the type, starting at 1 when the type is new, and writes the
     * whole map back.
     */
    private static void _recordLocalNotification(final Context context, final int notify_type) {
        HashMap<Integer, Integer> records = _loadLocalNotificationRecords(context);
        if (records == null) {
            records = new HashMap<>();
        }
        if (!records.containsKey(notify_type)) {
            records.put(notify_type, 1);
        } else {
            records.put(notify_type, records.get(notify_type) + 1);
        }
        _saveLocalNotificationRecords(context, records);
    }

    /**
     * Returns null when nothing is stored, when the JSON does not parse, or when reading throws.
     */
    private static DelayRecords_V1 _loadDelayRecords(final Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            if (sp == null) {
                return null;
            }
            String json = sp.getString(SHARED_PREFERENCE_KEY_LOCAL_NTF_DELAY_RECORDS, null);

            return _parseDelayRecords_V1(json);
        } catch (final Throwable ex) {
            Log.e(LOG_TAG, "_loadDelayRecords", ex);
        }
        return null;
    }

    private static TimeoutSettings_V1 _loadTimeoutSettings(final Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            if (sp == null) {
                return null;
            }
            String json = sp.getString(SHARED_PREFERENCE_KEY_LOCAL_NTF_TIMEOUTS, null);

            return _parseTimeoutSettings_V1(json);
        } catch (final Throwable ex) {
            Log.e(LOG_TAG, "_loadTimeoutSettings", ex);
        }
        return null;
    }

    /**
     * Returns the stored JSON text as it is, or null when none has been saved.
     */
    private static String _readLocalNotificationRecords(final Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (sp == null) {
            return null;
        }
        String json = sp.getString(SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATION_RECORDS, null);
        return json;
    }

    /**
     * A null string gives null, an empty string gives an object whose list is still null, and
     * malformed JSON gives null.
     */
    private static DelayRecords_V1 _parseDelayRecords_V1(final String json) {
        DelayRecords_V1 records;
        Gson gson = new Gson();
        if (json == null) {
            return null;
        } else {
            records = new DelayRecords_V1();
        }
        try {
            if (json.length() > 0) {
                records = gson.fromJson(json, new TypeToken<DelayRecords_V1>(){}.getType());
            }
        } catch (final JsonSyntaxException | NullPointerException ex) {
            records = null;
        }
        return records;
    }

    /**
     * Handled like _parseDelayRecords_V1: null gives null, empty gives an empty settings object,
     * malformed gives null.
     */
    private static TimeoutSettings_V1 _parseTimeoutSettings_V1(final String json) {
        TimeoutSettings_V1 settings;
        Gson gson = new Gson();
        if (json == null) {
            return null;
        } else {
            settings = new TimeoutSettings_V1();
        }
        try {
            if (json.length() > 0) {
                settings = gson.fromJson(json, new TypeToken<TimeoutSettings_V1>(){}.getType());
            }
        } catch (final JsonSyntaxException | NullPointerException ex) {
            settings = null;
        }
        return settings;
    }

    /**
     * Malformed JSON is swallowed and yields the empty map made below, while a missing value
     * yields null.
     */
    private static HashMap<Integer, Integer> _loadLocalNotificationRecords(final Context context) {
        Gson gson = new Gson();
        String json = _readLocalNotificationRecords(context);
        if (json == null) {
            return null;
        }
        HashMap<Integer, Integer> records = new HashMap<>();
        try {
            if (json.length() > 0) {
                records = gson.fromJson(json, new TypeToken<HashMap<Integer, Integer>>(){}.getType());
            }
        } catch (final JsonSyntaxException | NullPointerException ex) {}
        return records;
    }

    /**
     * Gives an empty map when nothing is stored. Otherwise it tries the current nested format
     * first, then the older flat format, and converts each flat entry into a one-task bucket. When
     * neither format parses it returns null.
     */
    private static HashMap<Integer, HashMap<String, _NtfTask>> _loadNtfTasks(final Context context) {
        Gson gson = new Gson();
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String json = sp.getString(SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATIONS, null);
        HashMap<Integer, HashMap<String, _NtfTask>> ntfs = new HashMap<>();
        try {
            if (json != null && json.length() > 0) {
                HashMap<Integer, _NtfTask> legacyNtfs;
                Type legacyNtfsType = new TypeToken<HashMap<Integer, _NtfTask>>(){}.getType();

                Type ntfsType = new TypeToken<HashMap<Integer, HashMap<String, _NtfTask>>>(){}.getType();

                try {
                    ntfs = gson.fromJson(json, ntfsType);
                    if (ntfs != null) {
                        return ntfs;
                    }
                } catch (final Throwable throwable) {}

                // older format: one task per notification id, stored under an empty guid
                try {
                    legacyNtfs = gson.fromJson(json, legacyNtfsType);
                    if (legacyNtfs != null) {
                        ntfs = new HashMap<>();
                        for (final int nid : legacyNtfs.keySet()) {
                            HashMap<String, _NtfTask> guidMap = new HashMap<>();
                            // The empty-string key matches the key the guid-less
                            // scheduleLocalNotification overload files its tasks under.
                            guidMap.put("", legacyNtfs.get(nid));
                            ntfs.put(nid, guidMap);
                        }
                        return ntfs;
                    }
                } catch (final Throwable throwable) {}

                // Reached only when both parses fail or produce null.
                return null;
            }
        } catch (final JsonSyntaxException ex) {
            Log.e(LOG_TAG, "_loadNtfTasks: " + json, ex);
        } catch (final NullPointerException ex) {
            Log.e(LOG_TAG, "_loadNtfTasks: " + json, ex);
        }

        return ntfs;
    }

    public static boolean areNotificationsEnabled() {
        // Reports the app-wide notification setting for the main activity, independent of any
        // single channel.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(FFAPI.MainActivity);
        return notificationManager.areNotificationsEnabled();
    }

    public static void clearAllNotifications() {
        // Does nothing while no main activity is set.
        Context mainActivity = FFAPI.MainActivity;
        if (mainActivity == null) {
            return;
        }
        NotificationManagerCompat nm = NotificationManagerCompat.from(mainActivity);
        nm.cancelAll();
    }

    public static void clearLocalNotificationRecords() {
        Context mainActivity = FFAPI.MainActivity;
        // Saving null removes the key, so readLocalNotificationRecords returns null afterward.
        _saveLocalNotificationRecords(mainActivity, null);
    }

    public static void clearLocalNtfDelayRecords() {
        Context mainActivity = FFAPI.MainActivity;
        _saveDelayRecords(mainActivity, null);
    }

    /**
     * Returns the delay log as JSON, null when none is stored, and an empty string if an error
     * occurs.
     */
    public static String getDelayRecords() {
        try {
            Context mainActivity = FFAPI.MainActivity;
            DelayRecords_V1 records = _loadDelayRecords(mainActivity);
            if (records == null) {
                return null;
            }
            Gson gson = new Gson();
            String jsonString = gson.toJson(records);
            return jsonString;
        } catch (final Throwable ex) {
            Log.e(LOG_TAG, "getDelayRecords", ex);
        }
        return "";
    }

    /**
     * Builds intents in another form, used only by _unscheduleLocalNtf_49 to find alarms set that
     * way. PendingIntent matching compares action, data, type, identifier and component but not
     * extras, so the guid as identifier on Android Q and later, or as MIME type before Q, has to
     * be rebuilt exactly.
     */
    private static Intent getLocalNotificationIntent_49(Context context, _NtfTask ntf, int currentIndex) {
        Intent intent = new Intent("com.soldanor.freefireth.action.LOCAL_NOTIFICATION");
        intent.setClass(context, FFBroadcastReceiver.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent.setIdentifier(ntf.guid);
        } else if (ntf.guid != null && ntf.guid.length() > 0) {
            intent.setType(ntf.guid);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(INTENT_EXTRA_LOCAL_NOTIFICATION_NAME, ntf);
        intent.putExtra(INTENT_EXTRA_LOCAL_NOTIFICATION_NAME, bundle);
        intent.putExtra(INTENT_EXTRA_LOCAL_NOTIFICATION_INDEX_NAME, currentIndex);
        return intent;
    }

    /**
     * Puts the guid into the data URI so tasks of one type, which share request codes, still get
     * different PendingIntents; for example guids a and b both use code 1007000 but carry
     * different data.
     */
    private static Intent getLocalNtfIntent(Context context, _NtfTask ntf, int currentIndex) {
        Intent intent = new Intent("com.soldanor.freefireth.action.LOCAL_NOTIFICATION");
        intent.setClass(context, FFBroadcastReceiver.class);
        if (ntf.guid != null && ntf.guid.length() > 0) {
            try {
                intent.setData(Uri.parse("fflocalntf://" + ntf.guid));
            } catch (final Throwable ex) {
                Log.w(LOG_TAG, "getLocalNtfIntent", ex);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(INTENT_EXTRA_LOCAL_NOTIFICATION_NAME, ntf);
        intent.putExtra(INTENT_EXTRA_LOCAL_NOTIFICATION_NAME, bundle);
        intent.putExtra(INTENT_EXTRA_LOCAL_NOTIFICATION_INDEX_NAME, currentIndex);
        return intent;
    }

    /**
     * Opens the system settings page for one channel of this package; below Android O it does
     * nothing.
     */
    public static void gotoChannelNotificationSettings(String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, FFAPI.MainActivity.getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        FFAPI.MainActivity.startActivity(intent);
    }

    public static boolean hasNotificationChannels() {
        // Notification channels exist only from Android O on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns false only when the channel's importance is NONE or, on Android P and later, when
     * its group is blocked. A missing channel or an Android version before O counts as enabled,
     * and the app-wide switch is not checked here.
     */
    private static boolean isChannelEnabled(final Context context, final String channel_id) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel(channel_id);
            if (channel != null) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    String channelGroup = channel.getGroup();
                    if (channelGroup != null) {
                        NotificationChannelGroup group = notificationManager.getNotificationChannelGroup(channelGroup);
                        if (group != null && group.isBlocked()) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    public static boolean isNotificationChannelEnabled(final String channel_id) {
        // Uses the main activity as context for the channel lookup.
        return isChannelEnabled(FFAPI.MainActivity, channel_id);
    }

    public static String readLocalNotificationRecords() {
        // Returns the raw JSON map from notify type to posted count, or null.
        Context mainActivity = FFAPI.MainActivity;
        return _readLocalNotificationRecords(mainActivity);
    }

    /**
     * Adds or replaces the single task stored under this type and guid, leaving other guids of the
     * same type alone. The map is saved before the alarms are set, so _rescheduleAllLocalNtfs
     * would include this task.
     */
    public static void scheduleLocalNotification(final int notify_type,
                                                 final String guid,
                                                 final String title,
                                                 final String content,
                                                 final long time_ms,
                                                 final int repeat_interval_ms,
                                                 final int repeat_times,
                                                 final String uri,
                                                 final String channel_id) {
        final _NtfTask ntf = new _NtfTask();
        ntf.notify_type = notify_type;
        ntf.guid = guid;
        ntf.notification_id = _NtfId(notify_type);
        ntf.channel_id = channel_id;
        ntf.title = title;
        ntf.content = content;
        ntf.time_ms = time_ms;
        ntf.repeat_interval_ms = repeat_interval_ms;
        ntf.repeat_times = repeat_times;
        ntf.uri = uri;

        HashMap<Integer, HashMap<String, _NtfTask>> ntfs = _loadNtfTasks(FFAPI.MainActivity);
        _fileNtfTask(ntfs, ntf);
        _saveNtfTasks(FFAPI.MainActivity, ntfs);

        _scheduleLocalNtf(FFAPI.MainActivity, ntf);
    }

    /**
     * Stores one task per type under the empty guid: it wipes every stored task of the type,
     * cancels alarms that match the new task's own intents, then files, saves and schedules the
     * new task.
     */
    public static void scheduleLocalNotification(final int notify_type,
                                                 final String title,
                                                 final String content,
                                                 final long time_ms,
                                                 final int repeat_interval_ms,
                                                 final int repeat_times,
                                                 final String uri,
                                                 final String channel_id) {
        final _NtfTask ntf = new _NtfTask();
        ntf.notify_type = notify_type;
        ntf.guid = "";   // legacy没有guid
        ntf.notification_id = _NtfId(notify_type);
        ntf.channel_id = channel_id;
        ntf.title = title;
        ntf.content = content;
        ntf.time_ms = time_ms;
        ntf.repeat_interval_ms = repeat_interval_ms;
        ntf.repeat_times = repeat_times;
        ntf.uri = uri;

        HashMap<Integer, HashMap<String, _NtfTask>> ntfs = _loadNtfTasks(FFAPI.MainActivity);

        // 相同notify_type只允许保存一个
        _wipeNtfTask(ntfs, ntf.notification_id);
        // Cancelling uses the new task's repeat_times, so only indexes 0 through that count are
        // looked up.
        _unscheduleLocalNtf(FFAPI.MainActivity, ntf);

        _fileNtfTask(ntfs, ntf);
        _saveNtfTasks(FFAPI.MainActivity, ntfs);

        _scheduleLocalNtf(FFAPI.MainActivity, ntf);
    }

    /**
     * Looks up each occurrence with FLAG_NO_CREATE, which returns null instead of creating a
     * PendingIntent when none matches, and cancels those it finds. If none was found, or an
     * exception was thrown, it falls through to _unscheduleLocalNtf_49 to try the other intent
     * form.
     */
    static void _unscheduleLocalNtf(final Context context, final _NtfTask ntf) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            log(context, String.format("- type: %d, guid: %s",
                    ntf.notify_type, ntf.guid));
            boolean cancelled = false;
            for (int i = 0; i <= ntf.repeat_times; ++i) {
                Intent intent = getLocalNtfIntent(context, ntf, i);
                PendingIntent pending = PendingIntent.getBroadcast(context, _LegacyNtfReqCode(ntf, i),
                        intent,
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pending != null) {
                    alarmManager.cancel(pending);
                    cancelled = true;
                }
            }
            // alarms found in the current format need no legacy fallback
            if (cancelled) {
                return;
            }
        } catch (final Throwable throwable) {
            Log.w(LOG_TAG, "_unscheduleLocalNtf", throwable);
        }
        _unscheduleLocalNtf_49(context, ntf);
    }

    /**
     * Rebuilds the other intent form for each index with FLAG_MUTABLE and cancels any matching
     * alarm; indexes with no match are skipped.
     */
    static void _unscheduleLocalNtf_49(final Context context, final _NtfTask ntf) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            log(context, String.format("- type: %d, guid: %s",
                    ntf.notify_type, ntf.guid));
            for (int i = 0; i <= ntf.repeat_times; ++i) {
                Intent intent = getLocalNotificationIntent_49(context, ntf, i);
                PendingIntent pending = PendingIntent.getBroadcast(context, _LegacyNtfReqCode(ntf, i),
                        intent,
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
                if (pending == null) {
                    continue;
                }

                alarmManager.cancel(pending);
            }
        } catch (final Throwable throwable) {
            Log.w(LOG_TAG, "_unscheduleLocalNtf_48", throwable);
        }
    }

    /**
     * Cancels the alarms of every guid stored under the type and removes the whole bucket; nothing
     * is saved when the type has no bucket.
     */
    static void _unscheduleLocalNtfs(final Context context, final int notify_type) {
        HashMap<Integer, HashMap<String, _NtfTask>> ntfs = _loadNtfTasks(context);

        final int nid = _NtfId(notify_type);
        if (!ntfs.containsKey(nid)) {
            return;
        }

        HashMap<String, _NtfTask> guidMap = ntfs.get(nid);
        for (_NtfTask ntf : guidMap.values()) {
            _unscheduleLocalNtf(context, ntf);
        }
        ntfs.remove(nid);
        _saveNtfTasks(context, ntfs);
    }

    /**
     * Cancels alarms for every stored task, then saves an empty map, which leaves "{}" in
     * preferences rather than removing the key.
     */
    static void _unsheduleAllLocalNtfs(final Context context) {
        HashMap<Integer, HashMap<String, _NtfTask>> ntfs = _loadNtfTasks(context);
        for (HashMap<String, _NtfTask> guidMap : ntfs.values()) {
            for (_NtfTask ntf : guidMap.values()) {
                _unscheduleLocalNtf(context, ntf);
            }
        }
        ntfs.clear();
        _saveNtfTasks(context, ntfs);
    }

    /**
     * On Android O and later, creates the channel with the given importance, a badge, and a custom
     * sound played with notification usage. Creating a channel with an id that already exists
     * updates it instead of adding a second one. Below O nothing happens.
     */
    public static void setLocalNotificationChannel(final String id,
                                                   final int importance,
                                                   final String name,
                                                   final String description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(true);
            channel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                            "://" +
                            FreeFireBuildVariant.GetPackageName() +
                            "/" +
                            FFAPI.R(FFAPI.MainActivity, "raw", "fflogo")),
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(FFAPI.MainActivity);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Turns file logging on or off for later log calls; commit stores it synchronously.
     */
    public static void setLog(final boolean enabled) {
        FFAPI.MainActivity.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE).edit().putBoolean(SHARED_PREFS_KEY_LOG, enabled).commit();
    }

    /**
     * Expects JSON such as {"TimeoutMins":{"7":30}}, which drops type-7 occurrences more than 30
     * minutes late. Text that does not parse saves null, which removes all timeouts.
     */
    public static void setupTimeoutSettings(final String settings) {
        log(FFAPI.MainActivity, "setupTimeoutSettings: " + settings);
        TimeoutSettings_V1 timeouts = _parseTimeoutSettings_V1(settings);
        _saveTimeoutSettings(FFAPI.MainActivity, timeouts);
    }

    public static void unscheduleAllLocalNotifications() {
        Context mainActivity = FFAPI.MainActivity;
        // Cancels all alarms and clears every stored task, using the main activity as context.
        _unsheduleAllLocalNtfs(mainActivity);
    }

    /**
     * Acts only when the exact type and guid pair is stored; an unstored pair returns without
     * cancelling anything.
     */
    public static void unscheduleLocalNotification(final int notify_type, final String guid) {
        final int nid = _NtfId(notify_type);
        final HashMap<Integer, HashMap<String, _NtfTask>> ntfs = _loadNtfTasks(FFAPI.MainActivity);
        _NtfTask ntf = _findNtfTask(ntfs, nid, guid);
        if (ntf == null) {
            return;
        }
        _unscheduleLocalNtf(FFAPI.MainActivity, ntf);

        _wipeNtfTask(ntfs, nid, guid);
        _saveNtfTasks(FFAPI.MainActivity, ntfs);
    }

    /**
     * Cancels and removes every guid under the type, including the empty-guid task filed by the
     * guid-less overload.
     */
    public static void unscheduleLocalNotification(final int notify_type) {
        final HashMap<Integer, HashMap<String, _NtfTask>> ntfs = _loadNtfTasks(FFAPI.MainActivity);
        final int nid = _NtfId(notify_type);
        final HashMap<String, _NtfTask> guidMap = ntfs.get(nid);
        if (guidMap == null) {
            return;
        }
        for (_NtfTask ntf : guidMap.values()) {
            _unscheduleLocalNtf(FFAPI.MainActivity, ntf);
        }

        _wipeNtfTask(ntfs, nid);
        _saveNtfTasks(FFAPI.MainActivity, ntfs);
    }
}
