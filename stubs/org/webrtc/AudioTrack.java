// Stand-in for WebRTC's org.webrtc.AudioTrack: an audio track with its playback volume (0 to 10).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private double volume = 1;

    AudioTrack(String id) {
        super(id);
    }

    public void setVolume(double volume) {
        if (isDisposed()) throw new IllegalStateException("MediaStreamTrack has been disposed.");
        this.volume = volume;
    }

    /** The volume last set (not in the real API, where it stays inside the native track). */
    double volume() {
        return volume;
    }
}
