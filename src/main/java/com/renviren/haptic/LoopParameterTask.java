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
        FFEffect.play(utils, "createPatternHeParameter", new Class[]{int.class, int.class, int.class}, interval, amplitude, -1);
    }
}
