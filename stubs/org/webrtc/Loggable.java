// Stand-in for WebRTC's org.webrtc.Loggable (no jar of the Android WebRTC build is served): a log sink.
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
