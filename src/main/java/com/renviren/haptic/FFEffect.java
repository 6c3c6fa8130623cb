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
    static void play(FFHapticUtils utils, String method, Class<?>[] types, Object... args) {
        try {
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
            int[] params = new int[events.size() * 4];
            for (int i = 0; i < events.size(); i++) {
                System.arraycopy(events.get(i), 0, params, i * 4, 4);
            }
            play(utils, "createPatternHeWithParam", new Class[]{int[].class, int.class, int.class, int.class, int.class},
                    params, loop, interval, amplitude, freq);
        } catch (Exception e) {
            Log.e("FFHapticUtils", "wrong pattern: " + e.getMessage());
        }
    }
}
