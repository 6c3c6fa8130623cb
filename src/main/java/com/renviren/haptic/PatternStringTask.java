/*
 * Runnable that plays a .he pattern string through FFEffect.pattern with every loop parameter the
 * caller gave; a pattern that fails to parse is logged there and leaves the earlier pattern as the
 * one loopParameter restarts.
 */
package com.renviren.haptic;

class PatternStringTask implements Runnable {
    final FFHapticUtils utils;
    final String pattern;
    final int loop;
    final int interval;
    final int amplitude;
    final int freq;
    PatternStringTask(FFHapticUtils utils, String pattern, int loop, int interval, int amplitude, int freq) {
        this.utils = utils;
        this.pattern = pattern;
        this.loop = loop;
        this.interval = interval;
        this.amplitude = amplitude;
        this.freq = freq;
    }

    @Override
    public void run() {
        FFEffect.pattern(utils, pattern, loop, interval, amplitude, freq);
    }
}
