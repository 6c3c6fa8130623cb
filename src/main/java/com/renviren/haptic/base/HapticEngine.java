/*
 * Plays .he haptic patterns on the platform Vibrator. events parses the JSON into {start,
 * duration, intensity, frequency} arrays sorted by start. b flattens them over the requested loops
 * into a waveform of on and off segments. legacy converts that waveform into alternating off/on
 * timings for Vibrators before API 26, which take no amplitudes. a(Context) makes an instance
 * bound to the context's Vibrator service, and a() cancels whatever it is playing.
 */
package com.renviren.haptic.base;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays .he patterns on the platform Vibrator. A pattern is JSON: version 1 holds "Pattern", a list
 * of {"Event": {"Type", "RelativeTime", "Duration", "Parameters": {"Intensity", "Frequency"}}};
 * version 2 holds "PatternList", patterns each starting at its "AbsoluteTime". Intensity and
 * frequency range from 0 to 100; the Vibrator takes amplitudes only, so frequency sets just the
 * length of a transient.
 */
public class HapticEngine {
    private static final String TAG = "HapticEngine";
    private final Vibrator mVibrator;

    private HapticEngine(Context context) {
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static HapticEngine a(Context context) {
        return new HapticEngine(context);
    }

    /**
     * stop
     */
    public void a() {
        mVibrator.cancel();
    }

    /**
     * Plays the pattern loop times, interval ms apart, its intensities scaled by amplitude out of
     * 255. Returns the length in ms, 0 when nothing plays.
     */
    public int b(String pattern, int loop, int interval, int amplitude, int freq) {
        List<int[]> events;
        try {
            // A malformed pattern is logged and reported as 0, the same result as an empty one.
            events = events(pattern);
        } catch (JSONException e) {
            Log.e(TAG, "wrong pattern: " + e.getMessage());
            return 0;
        }
        if (events.isEmpty()) {
            return 0;
        }
        int[] last = events.get(events.size() - 1);
        // The loop length is the end of the latest-starting event, e.g. {300, 50, ...} gives 350.
        int length = last[0] + last[1];
        List<Long> timings = new ArrayList<>();
        List<Integer> amplitudes = new ArrayList<>();
        // time is the end of the last segment added; segments are relative durations, so gaps must
        // become explicit amplitude-0 segments.
        int time = 0;
        // A loop of 0 or below still plays once.
        for (int i = 0; i < Math.max(1, loop); i++) {
            // Loop i starts at i*(length+interval); e.g. length 350 and interval 50 put the second
            // loop at 400.
            int offset = i * (length + interval);
            for (int[] event : events) {
                // Overlaps are clipped: an event starting before time begins at time instead, and
                // one ending within it is skipped. E.g. {0, 100} then {50, 100} plays the second
                // from 100 to 150.
                int start = Math.max(offset + event[0], time);
                int end = offset + event[0] + event[1];
                if (end <= start) {
                    continue;
                }
                // A gap becomes an off segment; e.g. time 100 and start 150 add 50 ms at amplitude
                // 0.
                if (start > time) {
                    timings.add((long) (start - time));
                    amplitudes.add(0);
                }
                timings.add((long) (end - start));
                // Intensity out of 100 scaled by amplitude into 1..255, e.g. 50 at 255 gives 127;
                // an amplitude of 0 counts as 1, and an intensity-0 event still vibrates at 1.
                amplitudes.add(Math.max(1, Math.min(255, event[2] * Math.max(1, amplitude) / 100)));
                time = end;
            }
        }
        long[] t = new long[timings.size()];
        int[] a = new int[amplitudes.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = timings.get(i);
            a[i] = amplitudes.get(i);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeat index -1 plays once; the looping is already built into the arrays.
            mVibrator.vibrate(VibrationEffect.createWaveform(t, a, -1));
        } else {
            mVibrator.vibrate(legacy(t, a), -1);
        }
        // The total played, which includes the intervals between loops but none after the last.
        return time;
    }

    /**
     * Off/on timings for the legacy Vibrator, starting with a delay, with like segments joined.
     */
    private static long[] legacy(long[] t, int[] a) {
        List<Long> out = new ArrayList<>();
        // The legacy pattern begins with an off duration, so a leading 0 lets the first on segment
        // start at once; even indexes are off slots and odd indexes are on slots.
        out.add(0L);
        for (int i = 0; i < t.length; i++) {
            // A segment opens a new slot when its on/off state differs from the last slot and
            // otherwise joins it; e.g. timings {50, 100, 20, 30} with amplitudes {0, 120, 80, 0}
            // give {50, 120, 30}.
            if ((a[i] > 0) == (out.size() % 2 == 1)) {
                out.add(t[i]);
            } else {
                out.set(out.size() - 1, out.get(out.size() - 1) + t[i]);
            }
        }
        long[] result = new long[out.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = out.get(i);
        }
        return result;
    }

    /**
     * Length in ms of a transient: 65 at frequency 0 down to 15 at 100.
     */
    public static int a(int intensity, int freq) {
        // Integer division with frequency clamped to 0..100: 50 gives 40, 51 also gives 40, and
        // -10 gives 65.
        return 65 - Math.max(0, Math.min(freq, 100)) / 2;
    }

    /**
     * The events of a pattern by start time, each {start, duration, intensity, frequency}.
     */
    public static List<int[]> events(String pattern) throws JSONException {
        JSONObject root = new JSONObject(pattern);
        List<int[]> events = new ArrayList<>();
        // optJSONArray gives null when the key is missing, which falls back to version 1, where
        // getJSONArray throws if "Pattern" is absent too.
        JSONArray list = root.optJSONArray("PatternList");
        if (list == null) {
            addEvents(root.getJSONArray("Pattern"), 0, events);
        } else {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                addEvents(item.getJSONArray("Pattern"), item.getInt("AbsoluteTime"), events);
            }
        }
        // List.sort is stable, so events with equal starts keep their order in the file.
        events.sort((x, y) -> Integer.compare(x[0], y[0]));
        return events;
    }

    private static void addEvents(JSONArray pattern, int start, List<int[]> events) throws JSONException {
        for (int i = 0; i < pattern.length(); i++) {
            JSONObject event = pattern.getJSONObject(i).getJSONObject("Event");
            JSONObject parameters = event.getJSONObject("Parameters");
            int intensity = parameters.getInt("Intensity");
            int frequency = parameters.getInt("Frequency");
            // A transient's length comes from its frequency, and any "Duration" it has is not
            // read; every other type must carry a Duration.
            int duration = "transient".equals(event.getString("Type"))
                    ? a(intensity, frequency) : event.getInt("Duration");
            // The start is the pattern's AbsoluteTime, 0 for version 1, plus the event's
            // RelativeTime.
            events.add(new int[]{start + event.getInt("RelativeTime"), duration, intensity, frequency});
        }
    }
}
