/*
 * Wraps PeerConnection.getStats so that a new request is issued only when none is marked in
 * progress. Requests are skipped while ICE is closed, disconnected or failed. While a request is
 * pending, later callers get the most recent delivered report at once, or nothing before the first
 * report arrives.
 */
package app.audio.processing;

import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

import com.zalsabex.sdk.helper.Logger;

public class PeerStatsCollector {
    private final PeerConnection peerConnection;
    /**
     * Set when a request is issued, and cleared on delivery or when getStats throws.
     */
    private volatile boolean statsInProgress = false;
    /**
     * The last delivered report, reused while a newer request is pending.
     */
    private RTCStatsReport lastReport = null;

    public PeerStatsCollector(PeerConnection connection) {
        this.peerConnection = connection;
    }

    public void getStatsSafely(RTCStatsCollectorCallback callback) {
        if (peerConnection == null) {
            Logger.w("PeerConnection is null in getStatsSafely");
            return;
        }

        PeerConnection.IceConnectionState state = peerConnection.iceConnectionState();
        // In these states no request is made and the callback is not called.
        if (state == PeerConnection.IceConnectionState.CLOSED
                || state == PeerConnection.IceConnectionState.DISCONNECTED
                || state == PeerConnection.IceConnectionState.FAILED) {
            Logger.w("PeerConnection in bad state: %s, skipping getStats", state);
            return;
        }

        // Check if we are already collecting stats
        if (!statsInProgress) {
            statsInProgress = true;
            long startTime = System.currentTimeMillis();

            try {
                peerConnection.getStats(new RTCStatsCollectorCallback() {
                    @Override
                    public void onStatsDelivered(RTCStatsReport report) {
                        statsInProgress = false;
                        lastReport = report;

                        long duration = System.currentTimeMillis() - startTime;
                        // Only deliveries that took more than 300 ms are logged.
                        if (duration > 300) Logger.w("PeerConnection.getStats took %d ms", duration);

                        callback.onStatsDelivered(report);
                    }
                });
            } catch (RuntimeException e) {
                // Cleared on failure so that later calls can issue a fresh request instead of only
                // reusing the cached report.
                statsInProgress = false;
                Logger.e(e, "PeerConnection getStats failed");
            }
        } else {
            // Stats collection is in progress, use lastReport if available
            if (lastReport != null) {
                callback.onStatsDelivered(lastReport);
            } else {
                Logger.w("Stats collection in progress and no cached report available, skipping callback.");
            }
        }
    }
}
