/*
 * Runnable that plays a 65 ms one-shot on the platform Vibrator, the same length HapticEngine.a
 * gives a transient at frequency 0.
 */
package com.renviren.haptic;

import android.os.VibrationEffect;

class ExtPreBakedTask implements Runnable {
    final FFHapticUtils utils;
    final int effectId;
    final int strength;
    ExtPreBakedTask(FFHapticUtils utils, int effectId, int strength) {
        this.utils = utils;
        this.effectId = effectId;
        this.strength = strength;
    }

    @Override
    public void run() {
        // FF has no prebaked effect under a name this code gives: a pulse on the Vibrator, as without FF
        utils.vibrator.vibrate(VibrationEffect.createOneShot(65, Math.max(1, Math.min(strength * 255 / 100, 255))));
    }
}
