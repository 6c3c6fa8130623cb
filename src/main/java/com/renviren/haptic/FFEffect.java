/*
 * Turns .he pattern text into FF's flat int array and plays it by reflection on FFHapticUtils'
 * effect class. The last pattern, its loop parameters and its start time are kept in static
 * fields. pattern parses and stores the array, then start records the parameters and calls play.
 * loopParameter uses the stored state to estimate the loops left and restarts the same array with
 * new parameters. The shared state has no locking, so these calls rely on running on the single
 * worker thread.
 */
package com.renviren.haptic;

import android.os.VibrationEffect;
import android.util.Log;

import com.renviren.haptic.base.HapticEngine;

import java.util.List;

/**
 * Builds an FF effect through the reflected effect class of FFHapticUtils and plays it; each
 * failure is logged and nothing vibrates. The FF tasks run here on FFHapticUtils' worker thread.
 */
class FFEffect {
    /** The pattern FF was last given: its events, loops, loop parameters, length of one loop and start. */
    private static int[] playing;
    private static int loops, interval, amplitude, freq, length;
    private static long started;

    static void play(FFHapticUtils utils, String method, Class<?>[] types, Object... args) {
        try {
            // Looks up a static method by name and exact parameter types and invokes it with a
            // null receiver; a missing method, mismatched types or a failure inside vibrate all
            // end in the catch.
            VibrationEffect effect = (VibrationEffect) utils.clazzVibrationEffect.getMethod(method, types).invoke(null, args);
            utils.vibrator.vibrate(effect);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("FFHapticUtils", "The system doesn't integrate FF software");
        }
    }

    /**
     * A .he pattern goes to FF as its events, four ints each: start, duration, intensity and
     * frequency.
     */
    static void pattern(FFHapticUtils utils, String pattern, int loop, int interval, int amplitude, int freq) {
        try {
            List<int[]> events = HapticEngine.events(pattern);
            // Flattened four ints per event; e.g. two events become {s0, d0, i0, f0, s1, d1, i1,
            // f1}.
            int[] params = new int[events.size() * 4];
            for (int i = 0; i < events.size(); i++) {
                System.arraycopy(events.get(i), 0, params, i * 4, 4);
            }
            // Events are sorted by start, so the length is the end of the latest-starting event,
            // e.g. {300, 50, ...} gives 350; with no events it is 0.
            int[] last = events.isEmpty() ? new int[4] : events.get(events.size() - 1);
            // Stored before start so that loopParameter restarts this array; a parse failure
            // throws earlier and leaves the previous pattern in place.
            playing = params;
            length = last[0] + last[1];
            start(utils, loop, interval, amplitude, freq);
        } catch (Exception e) {
            Log.e("FFHapticUtils", "wrong pattern: " + e.getMessage());
        }
    }

    /**
     * New loop parameters for the pattern FF plays: its loops left start again with them (a
     * negative value keeps the playing one); with no pattern playing nothing changes.
     */
    static void loopParameter(FFHapticUtils utils, int interval, int amplitude, int freq) {
        if (playing == null) {
            return;
        }
        // Loops already played are the elapsed time over one loop plus the interval; e.g. 10
        // loops, length 350, interval 50 and 1000 ms elapsed give 1000/400 = 2, leaving 8.
        // Math.max keeps a zero divisor out.
        int left = loops - (int) ((System.currentTimeMillis() - started) / Math.max(1, length + FFEffect.interval));
        // With no loops left nothing is restarted, and the stored parameters keep their old
        // values.
        if (left > 0) {
            start(utils, left, interval < 0 ? FFEffect.interval : interval, amplitude < 0 ? FFEffect.amplitude : amplitude,
                    freq < 0 ? FFEffect.freq : freq);
        }
    }

    private static void start(FFHapticUtils utils, int loop, int interval, int amplitude, int freq) {
        loops = loop;
        FFEffect.interval = interval;
        FFEffect.amplitude = amplitude;
        FFEffect.freq = freq;
        // Reset on every restart, so the next loopParameter counts from this restart and its
        // reduced loop count.
        started = System.currentTimeMillis();
        play(utils, "createPatternHeWithParam", new Class[]{int[].class, int.class, int.class, int.class, int.class},
                playing, loop, interval, amplitude, freq);
    }
}
