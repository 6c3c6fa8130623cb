/*
 * Runnable holding a StringBuilder whose text is read only when run executes, so edits made before
 * then are what plays; loop, interval, amplitude and frequency go unchanged to FFEffect.pattern.
 */
package com.renviren.haptic;

class PatternTask implements Runnable {
    final FFHapticUtils utils;
    final StringBuilder pattern;
    final int loop;
    final int interval;
    final int amplitude;
    final int freq;
    PatternTask(FFHapticUtils utils, StringBuilder pattern, int loop, int interval, int amplitude, int freq) {
        this.utils = utils;
        this.pattern = pattern;
        this.loop = loop;
        this.interval = interval;
        this.amplitude = amplitude;
        this.freq = freq;
    }

    @Override
    public void run() {
        FFEffect.pattern(utils, pattern.toString(), loop, interval, amplitude, freq);
    }
}
