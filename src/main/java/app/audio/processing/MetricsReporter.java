package app.audio.processing;

/**
 * Supplies the bound account id and receives latency metrics from DataChannelLatencyMonitor.
 */
public interface MetricsReporter {
    
    /** Current user account ID for bind. */
    String getBindAccountId();

    /** Whether metrics should be sent. */
    boolean isReportEnabled();

    /** Reports latency, packet loss and remote audio level metrics. */
    void reportMetrics(float latencySeconds, float packetLossPercent, float remoteAudioLevel);
}
