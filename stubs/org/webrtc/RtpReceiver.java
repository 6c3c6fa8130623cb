// Stand-in for WebRTC's org.webrtc.RtpReceiver: what receives a remote track.
package org.webrtc;

public class RtpReceiver {
    RtpReceiver() {
    }
}
