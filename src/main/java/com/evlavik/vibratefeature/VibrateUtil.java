/*
 * Keeps a per-id registry of vibration patterns and plays them on the device vibrator.
 * SetupPattern takes the system Vibrator from the first activity passed in. It stores a raw timing
 * array under an integer id and, on API 26 and later, a prebuilt one-shot VibrationEffect.
 * StartVibrate looks the id up, preferring the effect and falling back to the raw pattern, and
 * StopVibrate cancels whatever is playing. All state is static and shared by every caller, so
 * until SetupPattern has run, StartVibrate and StopVibrate find nothing and return false.
 */
package com.evlavik.vibratefeature;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.HashMap;

public class VibrateUtil
{
    /**
     * Fetched from the first activity given to SetupPattern and reused afterwards; null until
     * then.
     */
    private static Vibrator _Vibrator;

    private static VibrationAttributes _VibAttrs;
    private static AudioAttributes _AudioAttrs;

    private static HashMap<Integer, long[]> _patternMap;
    private static HashMap<Integer, VibrationEffect> _vibEffectMap;

    static {
        _patternMap = new HashMap<>();
        _vibEffectMap = new HashMap<>();
    }

    /**
     * Timings alternate off and on in milliseconds, starting with a delay, so {0, 100, 50, 200}
     * vibrates 100 ms, pauses 50 ms, then vibrates 200 ms. The repeat index -1 plays it once, and
     * reusing an id replaces its entry.
     */
    public static void SetupPattern(Activity activity, int vibId, long[] pattern) {
        if (_Vibrator == null ) {
            _Vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        }

        _patternMap.put(vibId, pattern);

        if (SupportAmplitudeControl()) {
            VibrationEffect vibEff =  VibrationEffect.createWaveform(pattern, -1);
            _vibEffectMap.put(vibId, vibEff);
        }
    }

    /**
     * Amplitudes pair one-to-one with the timings. Only the effect map is filled, so where
     * SupportAmplitudeControl is false this id has nothing for StartVibrate to play.
     */
    public static void SetupPattern(Activity activity, int vibId, long[] pattern, int[] amplitudes) {
        if (_Vibrator == null ) {
            _Vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (SupportAmplitudeControl()) {
            VibrationEffect vibEff =  VibrationEffect.createWaveform(pattern, amplitudes, -1);
            _vibEffectMap.put(vibId, vibEff);
        }
    }

    public static boolean StartVibrate(int vibId)
    {
        // if support amplitude control, use vibrtion effect.
        if (SupportAmplitudeControl()) {
            VibrationEffect vibEff = _vibEffectMap.get(vibId);
            if (vibEff != null) {
                // API 33 and later take VibrationAttributes, while older versions take
                // AudioAttributes; each is built once and then cached.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (_VibAttrs == null) {
                        _VibAttrs = VibrationAttributes.createForUsage(VibrationAttributes.USAGE_MEDIA);
                    }
                    _Vibrator.vibrate(vibEff, _VibAttrs);
                } else {
                    if (_AudioAttrs == null) {
                        _AudioAttrs = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .build();
                    }
                    _Vibrator.vibrate(vibEff, _AudioAttrs);
                }
                return true;
            }
        }

        // else use vibration pattern.
        long[] pattern = _patternMap.get(vibId);
        if (pattern != null) {
            _Vibrator.vibrate(pattern, -1);
            return true;
        }
        return false;
    }

    public static boolean StopVibrate() {
        if (_Vibrator != null) {
            _Vibrator.cancel();
            return true;
        }
        return false;
    }

    /**
     * Checks only the API level (26, where VibrationEffect appears), not whether the device's
     * motor can vary its strength.
     */
    public static boolean SupportAmplitudeControl() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
