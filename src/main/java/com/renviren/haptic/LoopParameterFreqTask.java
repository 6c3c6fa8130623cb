/*
 * Runnable that passes a new interval, amplitude and frequency to FFEffect.loopParameter; a
 * negative value keeps the one playing, and nothing changes if no FF pattern was played.
 */
package com.renviren.haptic;

class LoopParameterFreqTask implements Runnable {
    final FFHapticUtils utils;
    final int interval;
    final int amplitude;
    final int freq;
    LoopParameterFreqTask(FFHapticUtils utils, int interval, int amplitude, int freq) {
        this.utils = utils;
        this.interval = interval;
        this.amplitude = amplitude;
        this.freq = freq;
    }

    @Override
    public void run() {
        FFEffect.loopParameter(utils, interval, amplitude, freq);
    }
}
