/*
 * Runnable that plays one pulse on the platform Vibrator. Its length in ms is amplitudes[3], and
 * its strength is the larger of scales[1] and scales[2], scaled by scale percent.
 */
package com.renviren.haptic;

import android.os.VibrationEffect;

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
        // FF has no envelope under a name this code gives: one pulse on the Vibrator as long as the envelope, at
        // the stronger of its middle scales (percentages here), as without FF
        utils.vibrator.vibrate(VibrationEffect.createOneShot(amplitudes[3],
                Math.max(1, Math.min(Math.max(scales[1], scales[2]) * scale / 100, 255))));
    }
}
