/*
 * Runnable that builds one transient as .he JSON through base.Utils.getTransientJsonString and
 * plays it once through FFEffect.pattern, at amplitude 255 with interval and frequency 0.
 */
package com.renviren.haptic;

class ExtPreBakedHeTask implements Runnable {
    final FFHapticUtils utils;
    final int intensity;
    final int freq;
    ExtPreBakedHeTask(FFHapticUtils utils, int intensity, int freq) {
        this.utils = utils;
        this.intensity = intensity;
        this.freq = freq;
    }

    @Override
    public void run() {
        FFEffect.pattern(utils, com.renviren.haptic.base.Utils.getTransientJsonString(intensity, freq), 1, 0, 255, 0);
    }
}
