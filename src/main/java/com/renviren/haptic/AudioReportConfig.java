package com.renviren.haptic;

class AudioReportConfig implements Runnable {
    final FFHapticUtils utils;
    final int[] amplitudes;
    final int[] scales;
    final int[] freqs;
    final boolean brake;
    final int scale;
    AudioReportConfig(FFHapticUtils utils, int[] amplitudes, int[] scales, int[] freqs, boolean brake, int scale) {
        this.utils = utils;
        this.amplitudes = amplitudes;
        this.scales = scales;
        this.freqs = freqs;
        this.brake = brake;
        this.scale = scale;
    }

    @Override
    public void run() {
        FFEffect.play(utils, "createEnvelope", new Class[]{int[].class, int[].class, int[].class, boolean.class, int.class},
                amplitudes, scales, freqs, brake, scale);
    }
}
