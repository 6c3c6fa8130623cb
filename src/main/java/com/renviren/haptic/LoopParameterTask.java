/*
 * Runnable that passes a new interval and amplitude to FFEffect.loopParameter, with frequency -1
 * so the current frequency is kept.
 */
package com.renviren.haptic;

class LoopParameterTask implements Runnable {
    final FFHapticUtils utils;
    final int interval;
    final int amplitude;
    LoopParameterTask(FFHapticUtils utils, int interval, int amplitude) {
        this.utils = utils;
        this.interval = interval;
        this.amplitude = amplitude;
    }

    @Override
    public void run() {
        FFEffect.loopParameter(utils, interval, amplitude, -1);
    }
}
