// Stand-in for WebRTC's org.webrtc.DataChannel: only its state is read here (no data channel is opened).
package org.webrtc;

public class DataChannel {
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public State state() {
        return State.CLOSED;
    }
}
