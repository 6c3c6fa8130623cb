// Stand-in for WebRTC's org.webrtc.AudioSource: the microphone source a local track is made from.
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;
    private boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }
}
