package com.renviren.haptic;

/**
 * Runnable that plays the builder's text through FFEffect.pattern with its loop count and
 * amplitude, and interval and frequency 0; the text is read only when run executes, so edits made
 * before then are what plays.
 */
class AudioDumpController implements Runnable {
    final FFHapticUtils utils;
    final StringBuilder pattern;
    final int loop;
    final int amplitude;
    AudioDumpController(FFHapticUtils utils, StringBuilder pattern, int loop, int amplitude) {
        this.utils = utils;
        this.pattern = pattern;
        this.loop = loop;
        this.amplitude = amplitude;
    }

    @Override
    public void run() {
        FFEffect.pattern(utils, pattern.toString(), loop, 0, amplitude, 0);
    }
}
