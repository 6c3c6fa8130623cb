// Stand-in for WebRTC's org.webrtc.AudioSource: the microphone source a local track is made from.
package org.webrtc;

public class AudioSource {
    AudioSource(MediaConstraints constraints) {
    }

    public void dispose() {
    }
}
