/*
 * Turns the native voice-activity detector of a JavaAudioDeviceModule on and off and relays its
 * speaking events to a SpeakingListener. Native events go through onNativeSpeaking into a
 * DelayedSignal, which passes a start on at once, holds a stop back for the switch delay, and then
 * calls dispatchSpeaking. The setters store values in volatile fields and send the whole
 * configuration again. The constructor only validates and stores, so the detector is first enabled
 * by a setter or reapplyDetector; stop() ends it for good.
 */
package app.audio.processing;

import app.voip.util.NetworkExecutor;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import org.webrtc.audio.JavaAudioDeviceModule;
import com.zalsabex.sdk.helper.Logger;

/**
 * Reports speaking start and stop from the native speaker detector of a {@link JavaAudioDeviceModule}.
 */
public class SpeakerDetector {

    public interface SpeakingListener {
        void onSpeakingStart();
        void onSpeakingStop();
    }

    private final JavaAudioDeviceModule audioDeviceModule;
    private final int sampleRate;
    private final int vadFrameMs;
    private final int inputFrameMs;
    private final SpeakingListener listener;
    /**
     * A start is dispatched on the thread that delivered the native event, and a stop from a task
     * posted via NetworkExecutor.schedule after the switch delay.
     */
    private final DelayedSignal scheduler;

    private volatile int vadMode = VodkaNetConfigs.AudioVadMode.AGGRESSIVE.getValue();
    private volatile int minSpeechMs = 30;
    private volatile int minSilenceMs = 60;
    private volatile boolean stopped = false;
    /**
     * Set only after an enable call succeeds; stop() uses it to skip the disable call when nothing
     * was enabled.
     */
    private volatile boolean nativeDetectorOn = false;

    public SpeakerDetector(
            JavaAudioDeviceModule audioDeviceModule,
            int sampleRate,
            int vadFrameMs,
            int inputFrameMs,
            SpeakingListener listener
    ) {
        if (audioDeviceModule == null) {
            throw new IllegalArgumentException("audioDeviceModule is null");
        }
        if (!isValidSampleRate(sampleRate)) {
            throw new IllegalArgumentException(
                    "Unsupported sampleRate: " + sampleRate + ". Supported: 8000, 16000, 32000.");
        }
        if (!isValidFrameMs(vadFrameMs) || !isValidFrameMs(inputFrameMs)) {
            throw new IllegalArgumentException(
                    "Unsupported frameMs. Supported values are 10, 20, 30.");
        }
        // With the allowed sizes, 20/10, 30/10 and equal sizes pass, while 30/20 (remainder 10)
        // and 10/20 are rejected.
        if (vadFrameMs % inputFrameMs != 0) {
            throw new IllegalArgumentException(
                    "vadFrameMs must be a multiple of inputFrameMs.");
        }

        this.audioDeviceModule = audioDeviceModule;
        this.sampleRate = sampleRate;
        this.vadFrameMs = vadFrameMs;
        this.inputFrameMs = inputFrameMs;
        this.listener = listener;
        this.scheduler = new DelayedSignal(
                this::dispatchSpeaking,
                NetworkExecutor::schedule
        );
    }

    private static boolean isValidSampleRate(int sampleRate) {
        return sampleRate == 8000 || sampleRate == 16000 || sampleRate == 32000;
    }

    private static boolean isValidFrameMs(int frameMs) {
        return frameMs == 10 || frameMs == 20 || frameMs == 30;
    }

    /**
     * Sends the full current configuration each time, so any setter can reapply after changing one
     * value; a RuntimeException is logged and leaves nativeDetectorOn as it was.
     */
    private void applySpeakerDetector() {
        if (stopped) return;
        try {
            audioDeviceModule.setSpeakerDetector(
                    true,
                    sampleRate,
                    vadFrameMs,
                    inputFrameMs,
                    vadMode,
                    minSpeechMs,
                    minSilenceMs,
                    this::onNativeSpeaking
            );
            nativeDetectorOn = true;
        } catch (RuntimeException e) {
            Logger.tag("SpeakerDetectorBuiltin")
                    .error(e, "Failed to configure native speaker detector");
        }
    }

    private void dispatchSpeaking(boolean speaking) {
        SpeakingListener listener = this.listener;
        if (listener == null) return;
        if (speaking) {
            listener.onSpeakingStart();
        } else {
            listener.onSpeakingStop();
        }
    }

    private void onNativeSpeaking(boolean speaking) {
        // Drops events that arrive after stop(), so no speaking change is scheduled once detection
        // has ended.
        if (stopped) return;
        scheduler.signal(speaking);
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        // Deactivating first discards any pending delayed stop without notifying the listener.
        scheduler.deactivate();
        if (nativeDetectorOn) {
            try {
                audioDeviceModule.setSpeakerDetector(
                        false,
                        sampleRate,
                        vadFrameMs,
                        inputFrameMs,
                        vadMode,
                        minSpeechMs,
                        minSilenceMs,
                        null
                );
            } catch (RuntimeException e) {
                Logger.tag("SpeakerDetectorBuiltin")
                        .error(e, "Failed to disable native speaker detector");
            }
            // Cleared whether or not disabling succeeded, because the stopped flag already keeps
            // stop() from running twice.
            nativeDetectorOn = false;
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Drops a pending delayed stop without ending detection, so later native events still reach
     * the scheduler.
     */
    public void cancelPending() {
        scheduler.deactivate();
    }

    public void setVadMode(VodkaNetConfigs.AudioVadMode mode) {
        vadMode = (mode != null ? mode : VodkaNetConfigs.AudioVadMode.AGGRESSIVE).getValue();
        applySpeakerDetector();
    }

    public void setMinSilenceMs(int minSilenceMs) {
        // Clamped to at least 1 ms, so 0 or -20 becomes 1 before the detector is reconfigured.
        this.minSilenceMs = Math.max(1, minSilenceMs);
        applySpeakerDetector();
    }

    /**
     * Only changes the DelayedSignal wait, which is read when a stop is scheduled, so an already
     * pending stop keeps its old delay.
     */
    public void setSwitchDelayMs(int switchDelayMs) {
        scheduler.setDelayMs(switchDelayMs);
    }

    public void setMinSpeechMs(int minSpeechMs) {
        this.minSpeechMs = Math.max(1, minSpeechMs);
        applySpeakerDetector();
    }

    public void reapplyDetector() {
        if (stopped) return;
        applySpeakerDetector();
    }
}
