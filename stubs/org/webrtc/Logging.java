// Stand-in for WebRTC's org.webrtc.Logging: the severities a Loggable is given.
package org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }
}
