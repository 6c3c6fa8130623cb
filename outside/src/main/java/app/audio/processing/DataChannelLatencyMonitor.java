/*
 * Estimates one-way delay over a WebRTC data channel with ping and pong messages and forwards the
 * estimate to a MetricsReporter. start registers an observer whose onMessage feeds handleBuffer,
 * and it schedules sendPing. A ping carries a type byte, the length-prefixed account id, a
 * sequence number and the send time. The peer answers in handleBuffer by echoing everything after
 * the type byte under the pong type. When a pong's sequence matches the latest ping, half the
 * round trip is stored in lastDelayMs and reported. stop cancels the schedule and closes and
 * disposes the channel.
 */
package app.audio.processing;

import app.voip.util.ByteReader;
import app.voip.util.ByteWriter;
import app.voip.util.NetworkExecutor;

import java.util.Objects;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.webrtc.DataChannel;

import prototcp.Signalingservice.ESignaling.DataChannelProto;

import com.zalsabex.sdk.helper.Logger;

public class DataChannelLatencyMonitor {
    private static final String TAG = "K2.d";
    private DataChannel dataChannel;
    private final WebRtcEngine session;

    private final MetricsReporter metricsReporter;

    /**
     * Starts at 1 and is bumped before each ping, so the first ping carries 2; a pong is accepted
     * only if it echoes the current value, which drops replies to older pings.
     */
    private final AtomicLong pingSequence;

    /**
     * Stays 0 until the first accepted pong.
     */
    private final AtomicLong lastDelayMs;

    private ScheduledFuture pingTask;

    public DataChannelLatencyMonitor(DataChannel dataChannel, WebRtcEngine session, MetricsReporter metricsReporter) {
        this.dataChannel = dataChannel;
        this.session = session;
        this.metricsReporter = metricsReporter;
        this.pingSequence = new AtomicLong(1);
        this.lastDelayMs = new AtomicLong(0);
    }

    private void handleBuffer(DataChannel.Buffer buffer) {
        if (dataChannel == null || buffer == null) return;
        if (buffer.data == null) return;

        try {
            ByteReader reader = new ByteReader(buffer.data);
            byte type = reader.readByte();

            // The ping's bytes after the type are echoed unchanged, so the sender gets back its
            // own account id, sequence and timestamp.
            if (type == (byte) DataChannelProto.DataChannelProto_BOUNCE_BACK_PING.getNumber()) {
                ByteWriter ack = new ByteWriter(10);
                ack.writeByte(DataChannelProto.DataChannelProto_BOUNCE_BACK_PONG.getNumber());
                ack.writeBytes(reader.readRemaining());

                ByteBuffer bb = ByteBuffer.wrap(ack.toByteArray());
                dataChannel.send(new DataChannel.Buffer(bb, true));
            } else if (type == (byte) DataChannelProto.DataChannelProto_BOUNCE_BACK_PONG.getNumber()) {
                int senderIdLen = reader.readInt();
                // The length is checked against the bytes left before the id is skipped, so a bad
                // prefix ends handling instead of reading past the data.
                if (senderIdLen < 0 || senderIdLen > reader.remaining()) {
                    Logger.tag(TAG).w("onDataChannel invalid sender length %d", senderIdLen);
                    return;
                }
                reader.readBytes(senderIdLen);

                long echoedSeq = reader.readLong();

                if (echoedSeq != pingSequence.get()) {
                    Logger.tag(TAG).w("onDataChannel onMessage not equal");
                    return;
                }
                long startTime = reader.readLong();
                // Both timestamps come from this device's clock because the send time is echoed
                // back; a ping sent at 1000 and answered at 1180 gives a 180 ms round trip, stored
                // as 90 ms and reported as 0.09 s.
                long elapsedTime = System.currentTimeMillis() - startTime;

                long latencyDelay = elapsedTime / 2;
                lastDelayMs.set(latencyDelay);
                Logger.tag(TAG).d("onDataChannel onMessage Delay %s", latencyDelay);

                // ---------- metrics upload callback ----------
                if (metricsReporter != null && session != null) metricsReporter.reportMetrics((float) (latencyDelay * 1.0 / 1000), session.getPacketLoss(), session.getRemoteAudioLevel());
            }
        } catch (RuntimeException e) {
            // Messages that make the reader throw are logged and dropped here.
            Logger.tag(TAG).e(e, "DataChannel message ignored");
        }
    }

    private void sendPing() {
        // Pings go out only while the session reports the microphone open and connected, and only
        // with a non-empty account id.
        if (dataChannel == null || session == null || !session.isMicOpenAndConnected()) return;

        String accountId = metricsReporter != null ? metricsReporter.getBindAccountId() : "";
        if (Objects.equals(accountId, "")) return;

        long seq = pingSequence.addAndGet(1);

        ByteWriter w = new ByteWriter(10);
        w.writeByte(DataChannelProto.DataChannelProto_BOUNCE_BACK_PING.getNumber());
        byte[] id = accountId.getBytes(StandardCharsets.UTF_8);
        w.writeInt(id.length);
        w.writeBytes(id);
        w.writeLong(seq);
        w.writeLong(System.currentTimeMillis());

        ByteBuffer bb = ByteBuffer.wrap(w.toByteArray());
        try {
            dataChannel.send(new DataChannel.Buffer(bb, true));
        } catch (RuntimeException e) {
            Logger.tag(TAG).e(e, "DataChannel ping send failed");
        }
    }

    /**
     * Returns "" when there is no channel and "unknown" when the state query throws.
     */
    private static String channelStateName(DataChannel dataChannel) {
        if (dataChannel == null) return "";
        try {
            return dataChannel.state().toString();
        } catch (RuntimeException e) {
            return "unknown";
        }
    }


    public double getLatencySeconds() {
        return lastDelayMs.get() * 1.0 / 1000;
    }

    public void start() {
        if (dataChannel == null) {
            Logger.tag(TAG).w("DataChannel start skipped because channel is null");
            return;
        }
        dataChannel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long l) {
                Logger.tag(TAG).d("onDataChannel onBufferedAmountChange %s", channelStateName(dataChannel));
            }

            @Override
            public void onStateChange() {
                Logger.tag(TAG).d("onDataChannel onStateChange %s", channelStateName(dataChannel));
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                handleBuffer(buffer);
            }
        });
        // The first ping runs 3 s after start, and each later one 15 s after the previous one
        // finishes.
        pingTask = NetworkExecutor.scheduleFixedDelay(this::sendPing, 3, 15, TimeUnit.SECONDS);
    }

    /**
     * The ping task is cancelled first so that no new ping starts on a closing channel. Each
     * teardown step has its own try, so one failure does not skip the rest. Clearing the field
     * makes repeat calls, and a later start, do nothing.
     */
    public void stop() {
        if (pingTask != null) {
            pingTask.cancel(true);
            pingTask = null;
        }
        if (dataChannel != null) {
            try {
                dataChannel.unregisterObserver();
            } catch (RuntimeException e) {
                Logger.tag(TAG).e(e, "DataChannel unregisterObserver failed");
            }
            try {
                dataChannel.close();
            } catch (RuntimeException e) {
                Logger.tag(TAG).e(e, "DataChannel close failed");
            }
            try {
                dataChannel.dispose();
            } catch (RuntimeException e) {
                Logger.tag(TAG).e(e, "DataChannel dispose failed");
            }
            dataChannel = null;
        }
    }
}
