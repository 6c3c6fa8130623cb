/*
 * Runnable that plays a .he pattern string through FFEffect.pattern with its loop count and
 * amplitude, and interval and frequency both 0.
 */
package com.renviren.haptic;

class RtcStatsSource implements Runnable {
    final FFHapticUtils utils;
    final String pattern;
    final int loop;
    final int amplitude;
    RtcStatsSource(FFHapticUtils utils, String pattern, int loop, int amplitude) {
        this.utils = utils;
        this.pattern = pattern;
        this.loop = loop;
        this.amplitude = amplitude;
    }

    @Override
    public void run() {
        FFEffect.pattern(utils, pattern, loop, 0, amplitude, 0);
    }
}
