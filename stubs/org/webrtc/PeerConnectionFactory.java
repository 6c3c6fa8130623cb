// Stand-in for WebRTC's org.webrtc.PeerConnectionFactory: makes audio sources, tracks and peer connections,
// all recording through the factory's audio device module.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        final Loggable loggable;
        final Logging.Severity severity;

        private InitializationOptions(Loggable loggable, Logging.Severity severity) {
            this.loggable = loggable;
            this.severity = severity;
        }

        /**
         * The context is ignored here; WebRTC uses it to set up its application context.
         */
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            private Loggable loggable;
            private Logging.Severity severity;

            /**
             * The flag is ignored here; in WebRTC it turns on internal tracing.
             */
            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
                this.loggable = loggable;
                this.severity = severity;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(loggable, severity);
            }
        }
    }

    public static class Builder {
        private AudioDeviceModule audioDeviceModule;

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (options == null) throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }

    private static InitializationOptions options;
    final AudioDeviceModule audioDeviceModule;
    private int trackCount;

    private PeerConnectionFactory(AudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    public static void initialize(InitializationOptions initializationOptions) {
        options = initializationOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    static void log(Logging.Severity severity, String tag, String message) {
        InitializationOptions o = options;
        if (o != null && o.loggable != null && severity.ordinal() >= o.severity.ordinal()) o.loggable.onLogMessage(message, severity, tag);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    /**
     * The source is ignored, so the track is not tied to it as it is in WebRTC.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(this, rtcConfig, observer, ++trackCount);
    }

    JavaAudioDeviceModule recorder() {
        return audioDeviceModule instanceof JavaAudioDeviceModule ? (JavaAudioDeviceModule) audioDeviceModule : null;
    }
}
