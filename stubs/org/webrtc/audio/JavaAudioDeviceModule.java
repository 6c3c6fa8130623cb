// Stand-in for WebRTC's org.webrtc.audio.JavaAudioDeviceModule: records the microphone through
// android.media.AudioRecord while a peer connection sends a local track, hands the samples to the
// SamplesReadyCallback and keeps their level for the stats (media-source audioLevel).
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();

        void onWebRtcAudioRecordStop();
    }

    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private int sampleRate = 48000;
        private boolean stereoInput;
        private SamplesReadyCallback samplesReadyCallback;
        private AudioRecordStateCallback stateCallback;
        private AudioRecordErrorCallback errorCallback;

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setUseStereoInput(boolean useStereoInput) {
            this.stereoInput = useStereoInput;
            return this;
        }

        public Builder setUseStereoOutput(boolean useStereoOutput) {
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            return this;
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
            this.samplesReadyCallback = callback;
            return this;
        }

        public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) {
            this.stateCallback = callback;
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            this.errorCallback = callback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    private final Builder settings;
    private volatile Thread recordThread;
    private volatile double level;

    private JavaAudioDeviceModule(Builder settings) {
        this.settings = settings;
    }

    /** Starts recording once; the stand-in's peer connection calls it while it sends a local track. */
    public synchronized void startRecording() {
        if (recordThread != null) return;
        int channels = settings.stereoInput ? 2 : 1;
        int frameBytes = settings.sampleRate / 100 * 2 * channels;
        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, settings.sampleRate,
                    channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, frameBytes * 4);
            record.startRecording();
        } catch (RuntimeException e) {
            if (settings.errorCallback != null) settings.errorCallback.onWebRtcAudioRecordStartError(AudioRecordStartErrorCode.AUDIO_RECORD_START_EXCEPTION, String.valueOf(e));
            return;
        }
        if (settings.stateCallback != null) settings.stateCallback.onWebRtcAudioRecordStart();
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[frameBytes];
            while (recordThread == Thread.currentThread()) {
                int n = record.read(buffer, 0, buffer.length);
                if (n < 0) {
                    if (settings.errorCallback != null) settings.errorCallback.onWebRtcAudioRecordError("AudioRecord.read failed: " + n);
                    break;
                }
                double sum = 0;
                for (int i = 0; i + 1 < n; i += 2) {
                    double s = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)) / 32768.0;
                    sum += s * s;
                }
                level = n < 2 ? 0 : Math.sqrt(sum / (n / 2));
                if (settings.samplesReadyCallback != null) {
                    settings.samplesReadyCallback.onWebRtcAudioRecordSamplesReady(new AudioSamples(AudioFormat.ENCODING_PCM_16BIT, channels, settings.sampleRate, java.util.Arrays.copyOf(buffer, Math.max(n, 0))));
                }
                try {
                    Thread.sleep(10); // one 10 ms frame at a time, as the device delivers them
                } catch (InterruptedException e) {
                    break;
                }
            }
            record.stop();
            record.release();
            level = 0;
            if (settings.stateCallback != null) settings.stateCallback.onWebRtcAudioRecordStop();
        }, "AudioRecordJavaThread");
        recordThread = thread;
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stopRecording() {
        recordThread = null;
    }

    /** The level (0 to 1, root mean square) of the last frame recorded. */
    public double getAudioLevel() {
        return level;
    }

    @Override
    public void release() {
        stopRecording();
    }

}
