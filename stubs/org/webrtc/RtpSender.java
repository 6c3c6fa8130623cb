// Stand-in for WebRTC's org.webrtc.RtpSender: what sends a local track.
package org.webrtc;

public class RtpSender {
    MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }
}
