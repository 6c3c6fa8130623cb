// Stand-in for WebRTC's org.webrtc.RTCStatsCollectorCallback.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
