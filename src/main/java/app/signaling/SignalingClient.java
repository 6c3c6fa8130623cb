/*
 * Keeps one TCP connection to a signaling server for a voice channel: it opens the socket, sends
 * an encrypted INIT frame carrying the token, and treats the first heartbeat reply as readiness. A
 * daemon listener thread reads frames and decrypts them into protobuf MessageNotify objects, then
 * dispatches them to SignalingCallback. Each frame is one protocol byte, followed by an int length
 * and an encrypted payload unless it is a heartbeat. Outgoing requests are wrapped in a ProtoReq
 * envelope, encrypted and written under writeLock. A per-connection scheduler runs the heartbeat
 * sender, the heartbeat-reply watchdog and jittered reconnect attempts. Once the terminated flag
 * is set by leaveRoom, disconnectWithReason or an account notice, later connect, send and
 * reconnect requests return early.
 */
package app.signaling;

import app.voip.util.AesCipher;
import app.voip.util.NetworkExecutor;
import app.voip.util.SdpFmtpEditor;
import app.voip.util.AuthRequest;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.concurrent.ThreadLocalRandom;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import protocommon.Common;

import prototcp.Account;
import prototcp.Signalingservice;

import com.zalsabex.sdk.helper.Logger;

/**
 * One instance serves one server address and token. The terminated flag is never cleared, so after
 * a terminal disconnect a new session needs a new SignalingClient.
 */
public class SignalingClient {
    private final String tag = "SignalingClient";

    private final String serverHost;
    private final int serverPort;
    /**
     * Encrypted and sent as the INIT frame payload on every connect, including each reconnect
     * attempt.
     */
    private final String token;

    private final SignalingCallback callback;
    /**
     * May be null; each report call below checks it first.
     */
    private final EventReporter statsListener;

    private Socket socket;
    private DataInputStream inputStream;
    private DataOutputStream outputStream;

    /**
     * Login start, set in initTcp. The time from here to the first heartbeat reply, or to an init
     * failure, is reported to statsListener.
     */
    private long tcpStartTime;
    /**
     * Set when joinChannel sends its request; listenTcp measures the 10-second wait for a remote
     * ICE candidate from this moment.
     */
    private long joinStartTime;

    private final String sessionId;

    /**
     * Replaced on every connectToServer and shut down by shutdownScheduler, so heartbeat, watchdog
     * and reconnect tasks go down with the connection that scheduled them.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture heartbeatTask;
    private ScheduledFuture heartbeatCheckTask;
    private ScheduledFuture reconnectTask;

    /**
     * Attempts in the current reconnect cycle: triggerReconnect resets it to 0 and each run of the
     * queued reconnect task adds one.
     */
    private int reconnectAttempt;
    /**
     * Only passed into ReconnectResult; the attempt loop itself has no limit.
     */
    private int retryLimit = -1;
    /**
     * Base delay for the next reconnect. Each failed attempt raises it by 1000 ms up to
     * maxRetryDelayMs, and onReconnectSuccess resets it to the configured value.
     */
    private int retryDelayMs = 1000;
    private int maxRetryDelayMs = 10000;
    /**
     * One value with three uses: the connect timeout, the socket read timeout that wakes
     * listenTcp, and the window the heartbeat watchdog allows between replies.
     */
    private int timeoutMs = 5000;
    private int heartbeatIntervalMs = 3000;

    private Thread shutdownHook;

    /**
     * Time the latest heartbeat reply arrived; checkListenHeartbeatTimeout compares it against
     * timeoutMs.
     */
    private long lastListenHeartbeat = 0;

    /**
     * True from triggerReconnect until success, a terminal disconnect or a scheduling failure; the
     * compareAndSet in triggerReconnect admits one reconnect cycle at a time.
     */
    private final AtomicBoolean reconnecting = new AtomicBoolean(false);
    /**
     * Set once by markTerminalDisconnect and never reset, after which connect, send and reconnect
     * requests return early.
     */
    private final AtomicBoolean terminated = new AtomicBoolean(false);
    /**
     * Holds the live listener thread so a replacement listener or closeConnection can interrupt
     * it.
     */
    private final AtomicReference<Thread> listenThread = new AtomicReference<>();
    /**
     * Serializes frames from the heartbeat task, background sends and joinChannel so their bytes
     * never interleave on the output stream.
     */
    private final Object writeLock = new Object();
    /**
     * Guards reconnectTask, which the scheduler thread, failure handling and cancellation all read
     * and write.
     */
    private final Object reconnectLock = new Object();

    /**
     * Volatile so the listener, scheduler and caller threads see changes made by setState or by
     * closeConnection's direct reset.
     */
    private volatile Session state = Session.DISCONNECTED;

    /**
     * Set by any TRICKLE notification, success or error, and reset on each connect. Until it is
     * set, listenTcp fails the join once 10 seconds pass after joinStartTime.
     */
    private boolean remoteIceReceived = false;

    /**
     * Local ICE candidates held until the join succeeds, capped at 128 with the oldest dropped
     * first; read and changed only under candidateLock.
     */
    private final List<IceCandidate> pendingCandidates = new ArrayList<>();
    private final Object candidateLock = new Object();

    /**
     * Events arrive on the thread that detects them: the listener thread, a scheduler thread, a
     * background send, or the caller of a public method.
     */
    public interface SignalingCallback {
        void onRemoteIceCandidate(IceCandidate candidate);

        void onDisconnected();

        /**
         * response is null when the request never reached the server (already connected, bad
         * parameters, send failure). On a server reply it is the parsed response even when ret
         * reports an error.
         */
        void onJoinResult(BaseResult result, Signalingservice.JoinChannelResp response);

        /**
         * Fires when the first heartbeat reply arrives on a new connection, not when the socket
         * connects.
         */
        void onTcpReady();

        void onTcpError(ErrorCode code, String message);

        void onError(ErrorCode code, String message);

        void onReconnectStart();

        /**
         * Reports each failed attempt with TCP_RECONNECT_FAIL_AGAIN and the final success; both
         * carry the attempt count and retryLimit.
         */
        void onReconnectResult(ReconnectResult result);

        void onConnectionReset();


        void onOtherJoined(String accountId, String platform);

        void onMemberLeft(String accountId, int reason);

        /**
         * muteChannel and unmuteChannel call these right after handing off the request, without
         * waiting for a server reply.
         */
        void onMuted(List<String> ids);

        void onUnmuted(List<String> ids);

        void onReportReceived(String reporter);

        void onSpeakingChanged(String accountId, boolean isSpeaking);

        void onServerSdpUpdate(Signalingservice.UpdateSDPReq sdp);

        void onSdpUpdated(Signalingservice.UpdateSDPResp response);

        void onSdpUpdateFailed(ErrorCode code, String message);

        /**
         * code is a mapped ErrorCode value for account commands 1 to 5, otherwise the raw command
         * number.
         */
        void onAccountError(int code, String message);
    }

    /**
     * Only stores settings and registers closeConnection as a JVM shutdown hook; nothing touches
     * the network until connectToServer. If registering the hook throws, the client runs without
     * it.
     */
    public SignalingClient(
            String host,
            int port,
            String token,
            VodkaNetConfigs serviceConfig,
            SignalingCallback callback,
            String sessionId,
            EventReporter statsListener
    ) {
        this.serverHost = host;
        this.serverPort = port;
        this.token = token;
        this.configs = serviceConfig;
        this.sessionId = sessionId;
        this.statsListener = statsListener;
        // Copies the timing values out of the config; the config object itself stays in configs
        // for fmtp building and for resetting the retry delay.
        applyConfigs(serviceConfig);
        this.callback = callback;

        try {
            shutdownHook = new Thread(this::closeConnection);
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        } catch (RuntimeException e) {
            Logger.tag(tag).warn(e, "Failed to add shutdown hook");
            shutdownHook = null;
        }
    }

    /**
     * True only while an attempt is queued and not yet started. The task clears reconnectTask as
     * it begins, so a running attempt does not count.
     */
    private boolean isReconnectScheduled() {
        synchronized (reconnectLock) {
            return reconnectTask != null && !reconnectTask.isDone();
        }
    }

    /**
     * Reference comparison against the fields tells a listener whether the connection it captured
     * is still the live one. After a close the fields are null, and after a reconnect they point
     * to new objects.
     */
    private boolean isCurrentStream(Socket activeSocket, DataInputStream activeInputStream) {
        return activeSocket == socket && activeInputStream == inputStream;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Requires sdpMid, sdp and a non-negative sdpMLineIndex; serverUrl may be null.
     */
    private static boolean isValidCandidate(IceCandidate candidate) {
        return candidate != null
                && !isBlank(candidate.sdpMid)
                && candidate.sdpMLineIndex >= 0
                && !isBlank(candidate.sdp);
    }

    /**
     * Spreads retries over plus or minus 20% of the base, capping the top at maxRetryDelayMs. With
     * base 1000 and cap 10000, jitter is 200 and the result is 800 to 1200 ms inclusive. With base
     * 10000 the range is 8000 to 10000. A base of 0 still gets jitter 1 and yields 0 or 1.
     */
    private int jitteredDelay(int baseDelayMs) {
        int jitter = Math.max(1, Math.round(baseDelayMs * 0.2f));
        int min = Math.max(0, baseDelayMs - jitter);
        int max = Math.min(maxRetryDelayMs, baseDelayMs + jitter);
        // When the cap pulls max to or below min, nextInt would get an empty or inverted range, so
        // min is returned. For example, base 13000 with cap 10000 gives min 10400 and max 10000,
        // and the result is 10400.
        if (min >= max) {
            return min;
        }
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    // ===================== State Helpers =====================

    private synchronized void setState(Session newState) {
        this.state = Session.transition(this.state, newState);
    }

    /**
     * Two threads let a reconnect or watchdog task run while the heartbeat sender is busy.
     * Remove-on-cancel matters because scheduleHeartbeatListenerCheck cancels and reschedules a
     * check on every heartbeat; without it, cancelled checks would stay queued until their delay
     * ran out.
     */
    private ScheduledExecutorService newScheduler() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /**
     * Socket.isConnected stays true after close, so isClosed is checked as well.
     */
    private boolean isSocketConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Drops null and empty ids. The input list is returned as is when nothing is removed, and a
     * copy starts only at the first bad entry. For ["a", "", "b"], the copy is ["a"] at index 1
     * and ends as ["a", "b"]. A one-element input yields an immutable singleton or empty list.
     */
    private List<String> sanitizeAccountIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        if (ids.size() == 1) {
            String id = ids.get(0);
            return (id == null || id.isEmpty())
                    ? Collections.emptyList()
                    : Collections.singletonList(id);
        }

        List<String> sanitized = null;
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            if (id == null || id.isEmpty()) {
                if (sanitized == null) {
                    sanitized = new ArrayList<>(ids.size());
                    for (int j = 0; j < i; j++) {
                        sanitized.add(ids.get(j));
                    }
                }
                continue;
            }
            if (sanitized != null) {
                sanitized.add(id);
            }
        }
        return sanitized != null ? sanitized : ids;
    }

    // ===================== Connection Management =====================

    public void connectToServer() {
        // Blocks the calling thread for up to timeoutMs while the socket connects. Success ends
        // with INIT sent and the listener and heartbeat running; readiness comes later through
        // onTcpReady.
        Logger.tag(tag).debug("connectToSignalingServer called, state=%s", state);
        if (terminated.get()) {
            Logger.tag(tag).warn("connectToSignalingServer ignored after terminal disconnect.");
            return;
        }

        // Already READY or later: the result is reported through onJoinResult with
        // JOIN_CHANNEL_ALREADY_CONNECTED and a null response, and no second socket is opened.
        if (state.isAtLeastReady()) {
            Logger.tag(tag).warn("TCP is already connected and ready.");
            BaseResult response = new BaseResult(ErrorCode.JOIN_CHANNEL_ALREADY_CONNECTED.getCode(), "Signaling service is already connected and ready.");
            callback.onJoinResult(response, null);
            return;
        }
        if (isBlank(serverHost) || serverPort <= 0 || isBlank(token)) {
            Logger.tag(tag).error("Invalid signaling params, ip=%s, port=%d, tokenEmpty=%s", AuthRequest.redactAll(serverHost), serverPort, isBlank(token));
            callback.onError(ErrorCode.INVALID_PARAMETER, "Invalid signaling parameters");
            return;
        }

        // A fresh scheduler per connection shuts down any heartbeat, watchdog or queued reconnect
        // left from the previous one.
        shutdownScheduler();
        scheduler = newScheduler();
        // ICE bookkeeping restarts empty, so the join timeout and candidate cache apply to this
        // connection only.
        remoteIceReceived = false;
        synchronized (candidateLock) {
            pendingCandidates.clear();
        }

        setState(Session.CONNECTING);
        try {
            socket = new Socket();
            // timeoutMs bounds the connect and, through setSoTimeout, each blocking read in
            // listenTcp.
            socket.connect(new InetSocketAddress(serverHost, serverPort), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            // leaveRoom or an account notice may have come in on another thread during the
            // blocking connect, so the socket is closed instead of authenticated.
            if (terminated.get()) {
                Logger.tag(tag).debug("TCP connect completed after terminal disconnect, closing socket.");
                closeConnection();
                return;
            }
            outputStream = new DataOutputStream(socket.getOutputStream());
            inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            initTcp(token);
        } catch (IOException e) {
            // After a terminal disconnect, a failed connect is only logged; otherwise it is
            // reported through onError as TCP_CONNECT_FAILED.
            if (terminated.get()) {
                Logger.tag(tag).debug("connectToSignalingServer stopped after terminal disconnect: %s", describeException(e));
                setState(Session.DISCONNECTED);
                return;
            }
            Logger.tag(tag).error("connectToSignalingServer failed: %s", describeException(e));
            setState(Session.DISCONNECTED);
            callback.onError(ErrorCode.TCP_CONNECT_FAILED, "Failed to connect to signaling server");
        }
    }

    /**
     * shutdownNow interrupts running tasks and returns the queued ones, whose count is logged. The
     * task fields are cleared and any queued reconnect is cancelled, so nothing later acts on a
     * dead executor. Works when no scheduler exists.
     */
    public void shutdownScheduler() {
        if (scheduler != null && !scheduler.isShutdown()) {
            List<Runnable> tasks = scheduler.shutdownNow();
            Logger.tag(tag).warn("Cancelled %d pending tasks.", tasks.size());
        }
        scheduler = null;
        heartbeatTask = null;
        heartbeatCheckTask = null;
        cancelReconnectTask();
    }

    /**
     * Sends the first heartbeat at once (initial delay 0), then heartbeatIntervalMs after each
     * send finishes. A scheduling failure is treated like a lost connection.
     */
    private void startHeartbeat() {
        if (terminated.get()) {
            Logger.tag(tag).debug("Heartbeat task skipped after terminal disconnect.");
            return;
        }
        if (scheduler == null || scheduler.isShutdown()) {
            Logger.tag(tag).warn("Cannot start heartbeat task because scheduler is unavailable");
            return;
        }
        try {
            heartbeatTask = scheduler.scheduleWithFixedDelay(() -> {
                // shutdownNow and cancel(true) interrupt this thread; the check stops a run that
                // was interrupted before it wrote.
                if (Thread.currentThread().isInterrupted()) {
                    Logger.tag(tag).warn("Heartbeat task interrupted. Exiting...");
                    return;
                }
                sendHeartbeat();
            }, 0, heartbeatIntervalMs, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            Logger.tag(tag).error("Failed to schedule heartbeat task: %s", describeException(e));
            if (!terminated.get()) {
                triggerReconnect();
            }
        }
    }

    private void sendHeartbeat() {
        if (terminated.get()) {
            Logger.tag(tag).debug("Heartbeat skipped after terminal disconnect.");
            return;
        }
        try {
            if (Thread.currentThread().isInterrupted()) {
                Logger.tag(tag).warn("Heartbeat task interrupted before sending. Exiting...");
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                Logger.tag(tag).warn("Heartbeat task interrupted during preparation. Exiting...");
                return;
            }
            // A heartbeat frame is the protocol byte alone, because writeFrame omits the length
            // for a null payload.
            writeFrame(Common.EProtocol.Proto.HEARTBEAT.getNumber(), null);
            Logger.tag(tag).verbose("Heartbeat sent");
        } catch (IOException e) {
            Logger.tag(tag).error("Failed to send heartbeat: %s", describeException(e));
            if (!terminated.get()) {
                triggerReconnect();
            }
        } catch (RuntimeException e) {
            Logger.tag(tag).error("Failed to send heartbeat: %s", describeException(e));
            if (!terminated.get()) {
                triggerReconnect();
            }
        }
    }

    /**
     * Starts a reconnect cycle: only one caller passes the compareAndSet, the attempt counter
     * restarts at 0, onReconnectStart fires, and the first attempt is queued. The cycle goes on
     * through onReconnectFailed until onReconnectSuccess, which nothing in this class calls, or a
     * terminal disconnect.
     */
    public void triggerReconnect() {
        if (terminated.get()) {
            Logger.tag(tag).debug("Reconnect ignored after terminal disconnect.");
            return;
        }
        if (!reconnecting.compareAndSet(false, true)) {
            Logger.tag(tag).warn("Reconnection is already in progress. Skipping...");
            return;
        }
        reconnectAttempt = 0;
        Logger.tag(tag).debug("Triggering reconnection...");
        callback.onReconnectStart();
        scheduleReconnect();
    }

    /**
     * Queues one attempt after a jittered delay based on the current retryDelayMs; with
     * retryDelayMs at 3000 the attempt runs 2400 to 3600 ms later.
     */
    private void scheduleReconnect() {
        if (terminated.get()) {
            reconnecting.set(false);
            Logger.tag(tag).debug("Reconnect scheduling skipped after terminal disconnect.");
            return;
        }
        // Without a scheduler the cycle cannot continue, so the reconnecting flag is cleared to
        // let a later trigger start a new cycle.
        if (scheduler == null || scheduler.isShutdown()) {
            Logger.tag(tag).warn("Scheduler is not available or has been shut down. Cannot schedule reconnection.");
            reconnecting.set(false);
            return;
        }

        int delay = jitteredDelay(retryDelayMs);
        int baseDelay = retryDelayMs;

        synchronized (reconnectLock) {
            // A second signal while an attempt is queued is dropped, since the queued attempt
            // covers both.
            if (reconnectTask != null && !reconnectTask.isDone()) {
                Logger.tag(tag).debug("Reconnect attempt already queued (delay=%d ms), coalescing duplicate signal.", delay);
                return;
            }
            try {
                reconnectTask = scheduler.schedule(() -> {
                    // Clearing reconnectTask first makes isReconnectScheduled false during the
                    // attempt. A failure reported while it runs can then queue the next retry
                    // instead of being coalesced away.
                    synchronized (reconnectLock) {
                        reconnectTask = null;
                    }
                    if (terminated.get()) {
                        reconnecting.set(false);
                        Logger.tag(tag).debug("Reconnect attempt skipped after terminal disconnect.");
                        return;
                    }
                    reconnectAttempt++;
                    Logger.tag(tag).warn("Attempting to reconnect, attempt %d, delay: %d ms, baseDelay: %d ms, retryLimit: unlimited",
                            reconnectAttempt, delay, baseDelay);
                    reconnect();
                }, delay, TimeUnit.MILLISECONDS);
            } catch (RuntimeException e) {
                // The flag is cleared so a later trigger can start over, and the failure is
                // reported as TCP_RECONNECT_FAIL_AGAIN.
                Logger.tag(tag).error("Failed to schedule reconnect: %s", describeException(e));
                reconnecting.set(false);
                reconnectTask = null;
                callback.onTcpError(ErrorCode.TCP_RECONNECT_FAIL_AGAIN, "Failed to schedule reconnect: " + e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Tears down the old scheduler and socket before connecting again. connectToServer creates the
     * new scheduler and socket, so closing after it would destroy the new connection.
     */
    private void reconnect() {
        if (terminated.get()) {
            reconnecting.set(false);
            Logger.tag(tag).debug("reconnectToServer ignored after terminal disconnect.");
            return;
        }
        shutdownScheduler();
        closeConnection();
        connectToServer();
    }

    /**
     * Also runs as the JVM shutdown hook. Each resource is closed in its own try so one failure
     * does not leave the rest open; only a failed socket close is reported to the callback.
     */
    private void closeConnection() {
        Logger.tag(tag).debug("Tcp Closing connection...");

        // DISCONNECTED is assigned directly, not through Session.transition, and before the
        // streams close. A listener that fails on the closed stream then sees an inactive state in
        // isActiveListener and exits without starting a reconnect.
        state = Session.DISCONNECTED;
        // Stop heartbeat
        if (heartbeatTask != null) {
            // cancel(true) also interrupts a heartbeat send that is in progress.
            heartbeatTask.cancel(true);
            heartbeatTask = null;
        }
        if (heartbeatCheckTask != null) {
            heartbeatCheckTask.cancel(true);
            heartbeatCheckTask = null;
        }

        // The listener is interrupted before its stream closes. interruptListenThread skips the
        // current thread, because listenTcp itself calls closeConnection on a join timeout or
        // account notice.
        interruptListenThread();
        // Close streams
        try {
            if (inputStream != null) {
                inputStream.close();
                // The field is nulled only after a successful close; from then on, isCurrentStream
                // fails in any listener still running.
                inputStream = null;
            }
        } catch (IOException e) {
            Logger.tag(tag).warn("Error closing inputStream: %s", describeException(e));
        }
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            Logger.tag(tag).warn("Error closing outputStream: %s", describeException(e));
        }

        // Close socket
        try {
            if (socket != null && !socket.isClosed()) {
                socket.close();
                Logger.tag(tag).debug("Socket connection closed");
            }
            socket = null;
        } catch (IOException e) {
            String safeMsg = (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : "Unknown error";
            Logger.tag(tag).error("closeConnection failed: %s", describeException(e));
            callback.onTcpError(ErrorCode.TCP_ClOSE_FAILED, safeMsg);
        }

        try {
            // Removing the hook drops the Runtime's reference to this client. removeShutdownHook
            // throws IllegalStateException once shutdown has begun, which is the case when this
            // method runs as the hook.
            if (shutdownHook != null) {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                shutdownHook = null;
            }
        } catch (IllegalStateException ignored) {
        }
    }

    public void reportNetworkMetrics(float delay, float dropRate, float jitter) {
        Logger.tag(tag).debug("reportMetrics() called with: delay = [%s], dropRate = [%s], jitter = [%s]", delay, dropRate, jitter);
        Signalingservice.ReportMetricsReq metrics = Signalingservice.ReportMetricsReq.newBuilder()
                .setDelay(delay)
                .setDropRate(dropRate)
                .setJitter(jitter)
                .build();
        // Goes through sendSignalingMessage, so before READY it fails at once with onTcpError and
        // is not queued for later.
        sendSignalingMessage(Signalingservice.ESignaling.Proto.Proto_REPORT_METRICS, metrics.toByteString());
    }

    public void reportChannel(List<String> accountIds) {
        // Null and empty ids are dropped; if none remain, the request still goes out with an empty
        // id list.
        accountIds = sanitizeAccountIds(accountIds);
        Signalingservice.ChannelReportReq request = Signalingservice.ChannelReportReq.newBuilder()
                .addAllAccountIds(accountIds)
                .build();
        sendSignalingMessage(Signalingservice.ESignaling.Proto.Proto_REPORT, request.toByteString());
    }

    public void muteChannel(List<String> accountIds) {
        accountIds = sanitizeAccountIds(accountIds);
        Signalingservice.ChannelMuteReq request = Signalingservice.ChannelMuteReq.newBuilder()
                .addAllAccountIds(accountIds)
                .build();
        sendSignalingMessage(Signalingservice.ESignaling.Proto.Proto_MUTE, request.toByteString());
        // Fires right after sendSignalingMessage returns, whether or not the request passed its
        // checks or was later written.
        callback.onMuted(accountIds);
    }

    public void unmuteChannel(List<String> accountIds) {
        accountIds = sanitizeAccountIds(accountIds);
        Signalingservice.ChannelUnMuteReq request = Signalingservice.ChannelUnMuteReq.newBuilder()
                .addAllAccountIds(accountIds)
                .build();
        sendSignalingMessage(Signalingservice.ESignaling.Proto.Proto_UNMUTE, request.toByteString());
        // Same timing as onMuted in muteChannel: no server reply is awaited.
        callback.onUnmuted(accountIds);
    }

    /**
     * Sends only this client's flag; OtherSyncSpeakingStatusNty notifications arrive as command 13
     * and reach onSpeakingChanged.
     */
    public void syncSpeakingStatus2(boolean isSpeaking) {
        Logger.tag(tag).debug("syncSpeakingStatus() called with: isSpeaking = [%s]", isSpeaking);
        Signalingservice.SyncSpeakingStatusReq request = Signalingservice.SyncSpeakingStatusReq.newBuilder()
                .setIsSpeaking(isSpeaking)
                .build();
        sendSignalingMessage(Signalingservice.ESignaling.Proto.Proto_SYNC_SPEAKING_STATUS, request.toByteString());
    }

    public void sendMicrophoneState2(boolean isMicrophoneOn) {
        Logger.tag(tag).debug("sendMicrophoneState() called with: isMicrophoneOn = [%s]", isMicrophoneOn);
        Signalingservice.ChangeMicrophoneStatusReq request = Signalingservice.ChangeMicrophoneStatusReq.newBuilder()
                .setIsOpen(isMicrophoneOn)
                .build();
        sendSignalingMessage(Signalingservice.ESignaling.Proto.Proto_CHANGE_MICROPHONE_STATUS, request.toByteString());
    }

    // ===================== SDP Exchange =====================

    public void queueIceCandidate(IceCandidate candidate) {
        if (!isValidCandidate(candidate)) {
            Logger.tag(tag).warn("Invalid ICE candidate, skip send");
            return;
        }
        synchronized (candidateLock) {
            if (!state.isAtLeastJoined()) {
                // At 128 cached entries the oldest goes first; the 129th candidate evicts the
                // first.
                if (pendingCandidates.size() >= 128) {
                    pendingCandidates.remove(0);
                }
                pendingCandidates.add(candidate);
                Logger.tag(tag).debug("Caching ICE candidate (Join response not ready). Cache size: %d", pendingCandidates.size());
                return;
            }
        }

        transmitIceCandidate(candidate);
    }

    public void sendOffer(SessionDescription sessionDescription) {
        // Sent as UPDATE_SDP; the reply comes back as command 14 and reaches onSdpUpdated or
        // onSdpUpdateFailed.
        sendSdpUpdate(sessionDescription, Common.EVoiceService.SDP.SDP_OFFER);
    }

    public void sendServerUpdateSdp(String sdpStr) {
        Logger.tag(tag).debug("updateServerSdp() called with: sdp = [%s]", AuthRequest.redactAll(sdpStr));
        if (isBlank(sdpStr)) {
            Logger.tag(tag).warn("updateServerSdp skipped: SDP is empty");
            return;
        }
        // The SDP is typed as an answer but carried in the request's offer field under
        // SERVER_UPDATE_SDP. Blank input was dropped above without a callback.
        Common.RTCSessionDescription serverSdp = Common.RTCSessionDescription.newBuilder()
                .setType(Common.EVoiceService.SDP.SDP_ANSWER)
                .setSdp(sdpStr)
                .build();

        Signalingservice.UpdateSDPReq request = Signalingservice.UpdateSDPReq.newBuilder()
                .setOffer(serverSdp)
                .build();

        sendSignalingMessage(Signalingservice.ESignaling.Proto.Proto_SERVER_UPDATE_SDP, request.toByteString());
    }


    // ===================== Message Communication =====================

    public void initTcp(String token) {
        // Login timing starts here. The listener reports success on the first heartbeat reply, and
        // the catch below reports failure.
        tcpStartTime = System.currentTimeMillis();
        if (terminated.get()) {
            Logger.tag(tag).debug("tcpInit ignored after terminal disconnect.");
            closeConnection();
            return;
        }
        try {
            if (outputStream == null || isBlank(token)) {
                throw new IOException("Output stream or token is empty");
            }
            // The token is encrypted and written as the INIT payload. The listener starts before
            // the heartbeat, so the reply to the immediate first heartbeat has a reader.
            byte[] tokenData = AesCipher.encrypt(token.getBytes("UTF-8"));
            writeFrame(Common.EProtocol.Proto.INIT.getNumber(), tokenData);
            setState(Session.AUTHENTICATING);
            startListenThread();
            startHeartbeat();
        } catch (Exception e) {
            if (terminated.get()) {
                Logger.tag(tag).debug("tcpInit stopped after terminal disconnect: %s", describeException(e));
                closeConnection();
                return;
            }
            String errorMsg = "tcpInit Failed:" + e.getMessage();
            Logger.tag(tag).error("%s", AuthRequest.redactAll(errorMsg));
            callback.onError(ErrorCode.SIGNALING_STREAM_INIT_FAILED, errorMsg);

            // The failed login is reported with the current reconnect attempt number before the
            // connection closes.
            long durationMs = System.currentTimeMillis() - tcpStartTime;
            if (statsListener != null)
                statsListener.reportSignalingLogin(sessionId, serverHost, serverPort, durationMs, reconnectAttempt, false);
            closeConnection();
        }
    }

    /**
     * An older live listener is interrupted. It also stops on its next pass because
     * isCurrentStream no longer matches its captured stream. Daemon status keeps the thread from
     * holding up JVM exit.
     */
    private void startListenThread() {
        Thread previous = listenThread.get();
        if (previous != null && previous.isAlive()) {
            Logger.tag(tag).warn("Replacing active TCP listen thread");
            previous.interrupt();
        }

        Thread thread = new Thread(() -> {
            try {
                listenTcp();
            } finally {
                // clearListenThread compares before clearing, so an exiting old listener cannot
                // erase the reference to its replacement.
                clearListenThread();
            }
        }, "VodkaTcpListen");
        thread.setDaemon(true);
        listenThread.set(thread);
        thread.start();
    }

    private void listenTcp() {
        // The socket and stream are captured once. Each loop pass and each error handler compares
        // them with the fields, so a listener left behind by a reconnect stops quietly instead of
        // acting on the new connection.
        Socket activeSocket = socket;
        DataInputStream activeInputStream = inputStream;
        if (activeSocket == null || activeInputStream == null) {
            Logger.tag(tag).warn("listenForTcpMessages skipped: socket or inputStream is null");
            return;
        }
        Logger.debug("listenForTcpMessages, Socket connected: %s", activeSocket.isConnected());

        try {
            while (!terminated.get() && isCurrentStream(activeSocket, activeInputStream) && state.isActive()) {
                Session localState = state;
                // The 10-second ICE wait is checked between reads, and a read returns at least
                // every timeoutMs through SocketTimeoutException. A missing candidate can
                // therefore be noticed up to timeoutMs late; with timeoutMs 5000, at roughly 10 to
                // 15 seconds.
                if (localState.isJoiningOrJoined()) {
                    long elapsed = System.currentTimeMillis() - joinStartTime;
                    if (elapsed > 10000 && !remoteIceReceived) {
                        Logger.tag(tag).debug("Waiting for ICE Candidate timeout: %d ms", elapsed);
                        // JOINED without a remote candidate is a trickle timeout; still JOINING
                        // means the join response itself never came.
                        if (localState.isAtLeastJoined()) {
                            handleJoinFailure(ErrorCode.JOIN_CHANNEL_REMOTE_TRICKLE_NOT_RECEIVED,
                                    "Did not receive remote ICE Candidate in time.");
                        } else {
                            handleJoinFailure(ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED,
                                    "Did not receive Join response in time.");
                        }
                        // The failure is reported first; then this connection is closed and the
                        // listener returns, because its stream is gone.
                        closeConnection();
                        return;
                    }
                }

                int protocol;
                try {
                    protocol = activeInputStream.read();  // blocks until the socket read timeout
                } catch (SocketTimeoutException timeout) {
                    // A read timeout only means no byte arrived; continuing re-runs the loop
                    // checks and the join timeout.
                    continue;
                }
                // -1 means the server closed its side. Only the listener for the live connection
                // turns that into a reconnect or a failed attempt.
                if (protocol == -1) {
                    Logger.tag(tag).warn("End of stream reached, server closed connection.");
                    if (isActiveListener(activeSocket, activeInputStream)) {
                        handleReadDisconnect();
                    }
                    return;
                }

                // Heartbeat detection
                if (protocol == Common.EProtocol.Proto.HEARTBEAT.getNumber()) {
                    Logger.tag(tag).verbose("Received heartbeat response.");
                    // Every heartbeat reply restarts the watchdog, so the connection stays up only
                    // while replies keep coming within timeoutMs.
                    scheduleHeartbeatListenerCheck();
                    // The first heartbeat on a new connection is the readiness signal: the state
                    // becomes READY, onTcpReady fires, and the login time is reported as a
                    // success.
                    if (!state.isAtLeastReady()) {
                        if (terminated.get() || !isCurrentStream(activeSocket, activeInputStream)) {
                            Logger.tag(tag).debug("Ignoring heartbeat from inactive TCP connection.");
                            return;
                        }
                        setState(Session.READY);
                        Logger.tag(tag).debug("TCP connection established, notifying callback.");
                        callback.onTcpReady();

                        long durationMs = System.currentTimeMillis() - tcpStartTime;
                        if (statsListener != null)
                            statsListener.reportSignalingLogin(sessionId, serverHost, serverPort, durationMs, reconnectAttempt, true);
                    }
                } else {
                    // Other protocol responses
                    int length = activeInputStream.readInt();
                    Logger.tag(tag).debug("Received message: protocol=%d, length=%d", protocol, length);

                    // Non-heartbeat frames carry a 4-byte big-endian length after the protocol
                    // byte; accepted lengths run from 1 to 10,485,760 bytes.
                    if (length <= 0 || length > 10 * 1024 * 1024) { // at most 10 MB
                        Logger.tag(tag).error("Invalid message length: %d, skipping.", length);
                        continue;
                    }

                    byte[] buffer = new byte[length];
                    activeInputStream.readFully(buffer);
                    // Checked again after the blocking readFully, so a frame that finished
                    // arriving after a close or reconnect is dropped.
                    if (terminated.get() || !isCurrentStream(activeSocket, activeInputStream)) {
                        Logger.tag(tag).debug("Ignoring TCP message from inactive connection.");
                        return;
                    }
                    // Payloads are decrypted before parsing; both the account and the signaling
                    // routes decode them as MessageNotify.
                    byte[] payload = AesCipher.decrypt(buffer);

                    Common.MessageNotify messageNotify = Common.MessageNotify.parseFrom(payload);
                    // Protocol byte 0x0B goes to the account handler and 0x28 to signaling
                    // commands; any other byte is logged together with its raw payload.
                    if (protocol == 0x0B) {
                        handleAccountNotify(messageNotify);
                    } else if (protocol == 0x28) {
                        handleTcpMessage(messageNotify);
                    } else {
                        Logger.error("Received unexpected protocol byte: %d", protocol);
                        Logger.error("Received unexpected bytes: %s", Arrays.toString(buffer));
                    }
                }
            }

            // Normal exit: terminated, a replaced stream, or an inactive state. No reconnect
            // starts from this path.
            Logger.debug("listenTcp- Exiting listen loop, state=%s", state);
        } catch (EOFException e) {
            // Special handling for end of stream
            if (!isActiveListener(activeSocket, activeInputStream)) {
                Logger.tag(tag).debug("listenTcp- Stream closed due to active disconnect (EOFException).");
            } else {
                // EOFException is caught before its parent IOException. A stream that ends
                // mid-frame on the live connection is handled like a server close.
                Logger.error("listenTcp- Unexpected end of stream (readFully): %s", describeException(e));
                handleReadDisconnect();
            }
        } catch (IOException e) {
            if (!isActiveListener(activeSocket, activeInputStream)) {
                Logger.tag(tag).debug("listenTcp- Stream closed due to active disconnect.");
            } else {
                Logger.error("listenTcp- Connection lost: %s", describeException(e));
                handleReadDisconnect();
            }
        } catch (Exception e) {
            if (!isActiveListener(activeSocket, activeInputStream)) {
                Logger.tag(tag).debug("listenTcp- Exception after active disconnect: %s", describeException(e));
            } else {
                // Decrypt or parse failures are reported as receive failures, and this listener
                // then returns.
                Logger.error("listenTcp- Failed to process message: %s", describeException(e));
                callback.onTcpError(ErrorCode.TCP_MESSAGE_RECEIVE_FAILED, "Failed to process message, " + e.getMessage());
            }
        }
    }

    /**
     * False after a terminal disconnect, for a listener whose stream was replaced, or once the
     * state is inactive. closeConnection sets DISCONNECTED before closing the streams.
     */
    private boolean isActiveListener(Socket activeSocket, DataInputStream activeInputStream) {
        if (terminated.get()) {
            return false;
        }
        if (!isCurrentStream(activeSocket, activeInputStream)) {
            Logger.tag(tag).debug("Ignoring stale TCP listener disconnect.");
            return false;
        }
        return state.isActive();
    }

    /**
     * Inside a reconnect cycle, a lost connection counts as one more failed attempt with a longer
     * delay; otherwise it starts a new cycle.
     */
    private void handleReadDisconnect() {
        if (terminated.get()) {
            Logger.tag(tag).debug("Ignoring read-side disconnect after terminal disconnect.");
            return;
        }
        if (reconnecting.get()) {
            onReconnectFailed();
        } else {
            triggerReconnect();
        }
    }

    private void handleTcpMessage(Common.MessageNotify messageNotify) {
        if (messageNotify == null) return;
        try {
            long accountId = messageNotify.getAccountId();
            int protocol = messageNotify.getProtocol();
            int ret = messageNotify.getRet();
            int cmd = messageNotify.getCmd();
            ByteString content = messageNotify.getContent();
            // Only used in the log line; command numbers unknown to the enum print as "Unknown
            // Command".
            String commandName = Signalingservice.ESignaling.Proto.forNumber(cmd) != null ? Signalingservice.ESignaling.Proto.forNumber(cmd).name() : "Unknown Command";
            Logger.tag(tag).debug("Received tcp message:commandName=%s, accountId=%d, protocol=%d, ret=%d, cmd=%d, contentBytes=%d",
                    commandName, accountId, protocol, ret, cmd, content.size());

            // Dispatch is by command number; ret is the server's result code, checked by the join,
            // trickle and SDP handlers. Parse errors thrown by any branch are reported as
            // TCP_MESSAGE_PARSE_FAILED.
            switch (cmd) {
                case 1: // JoinChannel
                    handleJoinResponse(messageNotify, ret);
                    break;
                case 6: // Trickle
                    handleTrickleNotify(messageNotify, ret);
                    break;
                case 7: // Other members joined
                    Signalingservice.OtherJoinChannelNty otherJoin =
                            Signalingservice.OtherJoinChannelNty.parseFrom(messageNotify.getContent());
                    callback.onOtherJoined(otherJoin.getAccountId(), otherJoin.getPlatform());
                    break;
                case 8: // Member left
                    Signalingservice.OtherLeaveChannelNty leave =
                            Signalingservice.OtherLeaveChannelNty.parseFrom(messageNotify.getContent());
                    // The leave reason is forwarded as its enum number.
                    int leaveReason = leave.getReason().getNumber();
                    Logger.debug("User %s left the channel, reason code: %d",
                            leave.getAccountId(),
                            leaveReason);
                    callback.onMemberLeft(leave.getAccountId(), leaveReason);
                    break;
                case 9: // Report
                    // handleReportNotify catches its own parse errors, so a bad report is only
                    // logged and no onTcpError is sent.
                    handleReportNotify(messageNotify);
                    break;
                case 13: // Member speaking status
                    Signalingservice.OtherSyncSpeakingStatusNty sync =
                            Signalingservice.OtherSyncSpeakingStatusNty.parseFrom(messageNotify.getContent());
                    Logger.debug("Member %s speaking status changed: isSpeaking=%s",
                            sync.getAccountId(), sync.getIsSpeaking());
                    callback.onSpeakingChanged(sync.getAccountId(), sync.getIsSpeaking());
                    break;
                case 14: // Update SDP Response
                    handleUpdateSdpResponse(messageNotify, ret);
                    break;
                case 15: // Server Update SDP
                    Signalingservice.UpdateSDPReq updateSdp =
                            Signalingservice.UpdateSDPReq.parseFrom(messageNotify.getContent());
                    callback.onServerSdpUpdate(updateSdp);
                    break;
                default:
                    Logger.info("Unhandled command: %d", cmd);
                    break;
            }
        } catch (InvalidProtocolBufferException e) {
            Logger.error("Failed to parse message content: %s", describeException(e));
            callback.onTcpError(ErrorCode.TCP_MESSAGE_PARSE_FAILED, "Failed to parse message content, " + e.getMessage());
        }
    }

    /**
     * Only ret 0 moves to JOINED and releases cached candidates. ret 2 maps to JOIN_CHANNEL_FULL,
     * and any other nonzero value to JOIN_CHANNEL_FAILED with the server code in the message.
     * onJoinResult always receives the parsed response.
     */
    private void handleJoinResponse(Common.MessageNotify messageNotify, int ret) throws InvalidProtocolBufferException {
        Signalingservice.JoinChannelResp response = Signalingservice.JoinChannelResp.parseFrom(messageNotify.getContent());
        if (statsListener != null) statsListener.reportJoin(response.getChannelId(), ret);

        BaseResult result = new BaseResult();
        if (ret == 0) {
            // JOINED is set before the flush, so queueIceCandidate stops caching before the cache
            // is emptied.
            setState(Session.JOINED);
            flushIceCandidateCache();
            Logger.tag(tag).debug("Joined channel successfully: %s", response.getChannelId());
        } else {
            if (ret == 2) {
                result = new BaseResult(ErrorCode.JOIN_CHANNEL_FULL.getCode(), "Channel is full.");
            } else {
                result = new BaseResult(ErrorCode.JOIN_CHANNEL_FAILED.getCode(), "Failed to join channel, server ret= " + ret);
            }
        }
        callback.onJoinResult(result, response);
    }

    /**
     * The cache is copied and cleared under the lock and sent outside it, so queueIceCandidate
     * never waits on the sends. Candidates are handed to transmitIceCandidate in cache order.
     */
    private void flushIceCandidateCache() {
        Logger.tag(tag).debug("Flushing ICE candidate cache (TCP is now ready).");
        List<IceCandidate> toSend;
        synchronized (candidateLock) {
            if (pendingCandidates.isEmpty()) return;
            toSend = new ArrayList<>(pendingCandidates);
            pendingCandidates.clear();
        }

        for (IceCandidate c : toSend) {
            transmitIceCandidate(c);
        }
    }

    /**
     * remoteIceReceived is set before ret is checked, so an error notification also ends the
     * 10-second wait. An error then goes to handleJoinFailure.
     */
    private void handleTrickleNotify(Common.MessageNotify messageNotify, int ret) throws InvalidProtocolBufferException {
        remoteIceReceived = true;
        if (ret == 0) {
            Signalingservice.TrickleReq trickleReq =
                    Signalingservice.TrickleReq.parseFrom(messageNotify.getContent());
            IceCandidate candidate = new IceCandidate(
                    trickleReq.getIceCandidateInit().getSdpMid(),
                    trickleReq.getIceCandidateInit().getSdpMLineIndex(),
                    trickleReq.getIceCandidateInit().getCandidate());
            Logger.tag(tag).debug("Received ICE candidate: %s, sdpMid: %s, sdpMLineIndex: %d",
                    AuthRequest.redactAll(candidate.sdp), candidate.sdpMid, candidate.sdpMLineIndex);
            callback.onRemoteIceCandidate(candidate);
        } else {
            Logger.tag(tag).error("Received TRICKLE error: %d", ret);
            handleJoinFailure(ErrorCode.JOIN_CHANNEL_RECEIVED_TRICKLE_ERROR,
                    "Received TRICKLE error: ret= " + ret);
        }
    }

    private void handleReportNotify(Common.MessageNotify messageNotify) {
        // Parse errors are caught here and only logged, unlike the other command handlers, which
        // rethrow to handleTcpMessage.
        try {
            Signalingservice.ReportedNty reportedNty =
                    Signalingservice.ReportedNty.parseFrom(messageNotify.getContent());
            String reportedId = reportedNty.getReporter();
            Logger.tag(tag).debug("Report ED Nty received: reporter=%s", reportedId);
            callback.onReportReceived(reportedId);
        } catch (InvalidProtocolBufferException e) {
            Logger.tag(tag).error("Failed to parse ReportEDNty: %s", describeException(e));
        }
    }

    /**
     * A nonzero ret is reported as JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED, with the server code in
     * the message.
     */
    private void handleUpdateSdpResponse(Common.MessageNotify messageNotify, int ret) throws InvalidProtocolBufferException {
        Signalingservice.UpdateSDPResp response =
                Signalingservice.UpdateSDPResp.parseFrom(messageNotify.getContent());
        if (ret == 0) {
            Logger.tag(tag).debug("SDP updated successfully.");
            callback.onSdpUpdated(response);
        } else {
            String errorMsg = "Failed to update SDP, server ret= " + ret;
            Logger.tag(tag).error("%s", errorMsg);
            callback.onSdpUpdateFailed(ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED, errorMsg);
        }
    }

    /**
     * Builds log text from the simple class name plus the message passed through
     * AuthRequest.redactAll. A null message yields the class name alone, such as
     * SocketTimeoutException.
     */
    private static String describeException(Exception e) {
        String message = e.getMessage();
        if (message == null) {
            return e.getClass().getSimpleName();
        }
        return e.getClass().getSimpleName() + ": " + AuthRequest.redactAll(message);
    }

    /**
     * Restarts the heartbeat watchdog: the previous check is cancelled, the arrival time is
     * recorded, and a new check is scheduled timeoutMs ahead. The time is recorded even when no
     * scheduler is available.
     */
    private void scheduleHeartbeatListenerCheck() {
        if (terminated.get()) {
            return;
        }
        if (heartbeatCheckTask != null && !heartbeatCheckTask.isCancelled()) {
            heartbeatCheckTask.cancel(true);
        }
        lastListenHeartbeat = System.currentTimeMillis();
        if (scheduler == null || scheduler.isShutdown()) {
            Logger.tag(tag).warn("Cannot schedule heartbeat listener check because scheduler is unavailable");
            return;
        }
        try {
            heartbeatCheckTask = scheduler.schedule(
                    this::checkListenHeartbeatTimeout,
                    timeoutMs,
                    TimeUnit.MILLISECONDS
            );
        } catch (RuntimeException e) {
            Logger.tag(tag).error("Failed to schedule heartbeat listener check: %s", describeException(e));
            if (!terminated.get()) {
                triggerReconnect();
            }
        }
    }

    /**
     * Runs timeoutMs after a heartbeat reply; a newer reply would have cancelled it. A reconnect
     * starts only when more than timeoutMs has passed since the recorded arrival.
     */
    private void checkListenHeartbeatTimeout() {
        if (terminated.get()) {
            return;
        }
        if (System.currentTimeMillis() - lastListenHeartbeat > timeoutMs) {
            Logger.tag(tag).warn("Listen heartbeat timeout detected.");
            triggerReconnect();
        }
    }

    /**
     * An account notice ends the session for good: it marks the terminal state first so no other
     * path reconnects, then shuts down the scheduler and socket, then sends one onAccountError. It
     * runs on the listener thread, whose loop then exits on the terminated check.
     */
    private void handleAccountNotify(Common.MessageNotify messageNotify) {
        if (messageNotify == null) return;
        Logger.debug("Received ACCOUNT protocol message: %s", messageNotify.getProtocol());

        markTerminalDisconnect("account protocol");
        shutdownScheduler();
        closeConnection();

        // The enum name serves only for commands outside 1 to 5; for those five the message is
        // replaced below.
        Account.EAccount.Proto errorProto = Account.EAccount.Proto.forNumber(messageNotify.getCmd());
        String errorMessage = errorProto != null ? errorProto.name() : "Unknown command";
        int errorCode = messageNotify.getCmd();
        // Commands 1 to 5 map to account ErrorCode values with fixed messages; for example cmd 3
        // becomes ACCOUNT_IN_BLACKLIST's code. Any other command, such as 9, is passed through as
        // 9.
        if (errorCode == 1) {
            errorCode = ErrorCode.ACCOUNT_MULTI_LOGIN.getCode();
            errorMessage = "Account multi login";
        } else if (errorCode == 2) {
            errorCode = ErrorCode.ACCOUNT_INVALID_CLIENT.getCode();
            errorMessage = "Invalid client version";
        } else if (errorCode == 3) {
            errorCode = ErrorCode.ACCOUNT_IN_BLACKLIST.getCode();
            errorMessage = "Account is in blacklist";
        } else if (errorCode == 4) {
            errorCode = ErrorCode.ACCOUNT_LEVEL_UP.getCode();
            errorMessage = "Account level up";
        } else if (errorCode == 5) {
            errorCode = ErrorCode.ACCOUNT_ROLE_CHANGED.getCode();
            errorMessage = "Account role changed";
        }
        callback.onAccountError(errorCode, errorMessage);
    }

    // ===================== Message Sending =====================

    private void sendSignalingMessage(Signalingservice.ESignaling.Proto proto, ByteString payload) {
        // Common gate for fire-and-forget requests. The checks run on the caller's thread and
        // report onTcpError synchronously. The encrypted write is handed to
        // NetworkExecutor.runInBackground, and its failure is reported from inside that task.
        if (proto == null) {
            Logger.tag(tag).error("Cannot send null proto");
            return;
        }
        if (terminated.get()) {
            Logger.tag(tag).warn("Cannot send message after terminal disconnect: %s", proto.name());
            return;
        }

        // Check readiness
        if (!state.isAtLeastReady()) {
            String error = "TCP connection is not established. Cannot send message:" + proto.name();
            Logger.tag(tag).error("%s", error);
            callback.onTcpError(ErrorCode.TCP_MESSAGE_SEND_FAILED, error);
            return;
        }

        NetworkExecutor.runInBackground(() -> {
            // Checked again inside the task, because a terminal disconnect can land between
            // queueing and running.
            if (terminated.get()) {
                return;
            }
            try {
                sendProtoMessage(proto, payload);
            } catch (Exception e) {
                if (terminated.get()) {
                    return;
                }
                String message = (e.getMessage() != null) ? e.getMessage() : "Unknown error";
                Logger.tag(tag).error("Failed to send tcp message, proto = %s, error: %s", proto.name(), AuthRequest.redactAll(message));
                callback.onTcpError(ErrorCode.TCP_MESSAGE_SEND_FAILED,
                        "Failed to send tcp message, proto = " + proto.name() + ", error: " + message);
            }
        });
    }

    /**
     * Builds the ProtoReq envelope (command number plus payload), encrypts it and writes one
     * SIGNALING frame. A null payload becomes an empty ByteString. When the socket is not
     * connected, the message is dropped with only a log line and no exception.
     */
    private void sendProtoMessage(Signalingservice.ESignaling.Proto proto, ByteString payload)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        if (proto == null) {
            throw new IllegalArgumentException("proto is null");
        }
        if (payload == null) {
            payload = ByteString.EMPTY;
        }

        Logger.tag(tag).debug("sendMessage() called with: proto = [%s], payloadBytes = [%d]", proto.name(), payload.size());

        if (!isSocketConnected()) {
            Logger.tag(tag).warn("Socket is not connected, cannot send message: %s", proto.name());
            return; // Directly ignore the write operation
        }

        byte[] envelope = Common.ProtoReq.newBuilder()
                .setCmd(proto.getNumber())
                .setData(payload)
                .build()
                .toByteArray();
        byte[] encrypted = AesCipher.encrypt(envelope);

        writeFrame(Common.EProtocol.Proto.SIGNALING.getNumber(), encrypted);
    }

    /**
     * Blank or missing SDP is dropped with a warning and no callback; otherwise the description
     * goes out as an UPDATE_SDP request of the given type.
     */
    private void sendSdpUpdate(SessionDescription sessionDescription, Common.EVoiceService.SDP type) {
        String sdpText = sessionDescription == null ? null : sessionDescription.description;
        Logger.tag(tag).debug("sendUpdateSdp() called with: type = [%s], sdp = [%s]", type, AuthRequest.redactAll(sdpText));
        if (isBlank(sdpText)) {
            Logger.tag(tag).warn("sendUpdateSdp skipped: SDP is empty");
            return;
        }
        Common.RTCSessionDescription sdp = Common.RTCSessionDescription.newBuilder()
                .setType(type)
                .setSdp(sdpText)
                .build();

        Signalingservice.UpdateSDPReq request = Signalingservice.UpdateSDPReq.newBuilder()
                .setOffer(sdp)
                .build();

        sendSignalingMessage(Signalingservice.ESignaling.Proto.Proto_UPDATE_SDP, request.toByteString());
    }

    /**
     * Frame layout: one protocol byte, then a 4-byte big-endian length and the bytes only when the
     * payload is non-empty. A 100-byte payload makes a 105-byte frame; a null or empty one makes a
     * single byte. The lock keeps each frame contiguous, and a null stream drops the frame without
     * an exception.
     */
    private void writeFrame(int protocol, byte[] payload) throws IOException {
        synchronized (writeLock) {
            if (outputStream == null) {
                Logger.tag(tag).error("Output stream is null, skip tcp frame: protocol=%d, payloadBytes=%d",
                        protocol, payload == null ? 0 : payload.length);
                return;
            }
            outputStream.writeByte(protocol);
            if (payload != null && payload.length > 0) {
                outputStream.writeInt(payload.length);
                outputStream.write(payload);
            }
            outputStream.flush();
        }
    }

    /**
     * The candidate's serverUrl, or an empty string when it is null, goes out in the
     * usernameFragment field.
     */
    private void transmitIceCandidate(IceCandidate candidate) {
        if (!isValidCandidate(candidate)) return;
        Logger.tag(tag).debug("Sending ICE candidate: %s, sdpMid: %s, sdpMLineIndex: %d, serverUrl: %s",
                AuthRequest.redactAll(candidate.sdp), candidate.sdpMid, candidate.sdpMLineIndex, AuthRequest.redactAll(candidate.serverUrl));

        Common.ICECandidateInit iceInit = Common.ICECandidateInit.newBuilder()
                .setCandidate(candidate.sdp)
                .setSdpMid(candidate.sdpMid)
                .setSdpMLineIndex(candidate.sdpMLineIndex)
                .setUsernameFragment(candidate.serverUrl != null ? candidate.serverUrl : "")
                .build();

        Signalingservice.TrickleReq trickle = Signalingservice.TrickleReq.newBuilder()
                .setIceCandidateInit(iceInit)
                .build();

        sendSignalingMessage(Signalingservice.ESignaling.Proto.Proto_TRICKLE, trickle.toByteString());
    }

    // ===================== Member Actions =====================

    public void joinChannel(String channelId, SessionDescription sessionDescription, boolean isMicrophoneClosed, ChannelType channelType) {
        // Sends the join on the caller's thread through sendProtoMessage. Unlike other requests it
        // does not pass the READY check in sendSignalingMessage, and a send failure comes back
        // through onJoinResult.
        if (terminated.get()) {
            Logger.tag(tag).warn("sendJoinRoomMessage ignored after terminal disconnect.");
            return;
        }
        String localSdp = sessionDescription == null ? null : sessionDescription.description;

        // The fmtp parameter line is rebuilt from configs on every join.
        String sdpFmtpLine = SdpFmtpEditor.joinFmtpParams(SdpFmtpEditor.buildFmtpParams(configs));

        Logger.tag(tag).debug("sendJoinRoomMessage() called with: channelId = [%s], sdp = [%s], isMicrophoneClosed = [%s], channelType = [%s], sdpFmtpLine = [%s]", channelId, AuthRequest.redactAll(localSdp), isMicrophoneClosed, channelType, sdpFmtpLine);

        if (isBlank(channelId) || isBlank(localSdp)) {
            BaseResult result = new BaseResult(ErrorCode.INVALID_PARAMETER.getCode(),
                    "Channel ID or local SDP is empty");
            callback.onJoinResult(result, null);
            return;
        }

        // JOINING and joinStartTime open the 10-second window that listenTcp enforces for the join
        // response and the first remote candidate. Invalid parameters returned above before either
        // was set.
        setState(Session.JOINING);
        joinStartTime = System.currentTimeMillis();

        // SFU maps to the SFU type; any other value, including null, becomes MCU.
        Common.EVoiceService.ChannelType channelType_ = (channelType == ChannelType.SFU) ? Common.EVoiceService.ChannelType.ChannelType_SFU : Common.EVoiceService.ChannelType.ChannelType_MCU;
        Common.RTCSessionDescription offer = Common.RTCSessionDescription.newBuilder()
                .setType(Common.EVoiceService.SDP.SDP_OFFER)
                .setSdp(localSdp)
                .build();

        // The client timestamp is whole seconds since the epoch, cast to int.
        Signalingservice.JoinChannelReq request = Signalingservice.JoinChannelReq.newBuilder()
                .setChannelId(channelId)
                .setOffer(offer)
                .setMicrophoneIsClose(isMicrophoneClosed)
                .setChannelType(channelType_)
                .setSdpFmtpLine(sdpFmtpLine)
                .setClientTimestamp((int) (System.currentTimeMillis() / 1000))
                .build();

        // If sendProtoMessage throws, the state stays JOINING, so listenTcp's join timeout can
        // still fire later.
        try {
            sendProtoMessage(Signalingservice.ESignaling.Proto.Proto_JOIN_Channel, request.toByteString());
        } catch (Exception e) {
            Logger.tag(tag).error("Failed to send join room request: %s", describeException(e));
            BaseResult result = new BaseResult(ErrorCode.TCP_MESSAGE_SEND_FAILED.getCode(),
                    "Failed to send join room request, " + e.getMessage());
            callback.onJoinResult(result, null);
        }
    }

    public void setReceivers(List<String> accountIds, boolean isAllReceiver) {
        // isAllReceiver is sent alongside the cleaned id list, which may be empty.
        accountIds = sanitizeAccountIds(accountIds);
        Signalingservice.SetReceiverReq request = Signalingservice.SetReceiverReq.newBuilder()
                .addAllAccountIds(accountIds)
                .setIsAll(isAllReceiver)
                .build();
        sendSignalingMessage(Signalingservice.ESignaling.Proto.Proto_SET_RECEIVER, request.toByteString());
    }


    // ===================== Reconnection Callback =====================

    public void onReconnectSuccess() {
        // Ends the current cycle: it reports the attempt count, clears the reconnecting flag,
        // cancels any queued attempt and resets the backoff to the configured base delay. Nothing
        // in this class calls it, so the owner decides when a reconnect counts as successful.
        if (terminated.get()) {
            Logger.tag(tag).debug("Reconnect success ignored after terminal disconnect.");
            return;
        }
        Logger.tag(tag).info("Reconnect successful!");
        ReconnectResult result = new ReconnectResult(reconnectAttempt, retryLimit);
        callback.onReconnectResult(result);
        reconnecting.set(false);
        cancelReconnectTask();

        retryDelayMs = configs.getTcpRetryDelayMs();
    }

    /**
     * Counts one failed attempt and queues the next with a base delay 1000 ms longer, capped at
     * maxRetryDelayMs. Starting from 1000 with a 10000 cap, the bases run 2000, 3000 and so on to
     * 10000, then stay there. A failure while an attempt is already queued is coalesced.
     */
    public void onReconnectFailed() {
        if (terminated.get()) {
            reconnecting.set(false);
            Logger.tag(tag).debug("Reconnect retry ignored after terminal disconnect.");
            return;
        }
        if (isReconnectScheduled()) {
            Logger.tag(tag).debug("Reconnect again: retry already queued, coalescing duplicate failure signal.");
            return;
        }
        Logger.tag(tag).warn("Reconnect again, currentRetryCount=%d , will retry...", reconnectAttempt);
        ReconnectResult result = new ReconnectResult(reconnectAttempt, retryLimit);
        result.setErrorCode(ErrorCode.TCP_RECONNECT_FAIL_AGAIN);
        callback.onReconnectResult(result);
        retryDelayMs = Math.min(retryDelayMs + 1000, maxRetryDelayMs);
        scheduleReconnect();
    }

    // ===================== Tools =====================

    public void leaveRoom() {
        // Terminal leave: the close runs through NetworkExecutor.runOnMainThread, and
        // onDisconnected follows it.
        markTerminalDisconnect("leaveRoom");
        shutdownScheduler();
        disconnectAsync();
    }

    public void disconnectWithReason(String message) {
        // Terminal like leaveRoom, but it closes on the calling thread and does not call
        // onDisconnected. The reason is only logged, redacted.
        markTerminalDisconnect(message);
        shutdownScheduler();
        closeConnection();
    }

    public boolean isReconnecting() {
        return reconnecting.get();
    }

    public boolean isTcpReady() {
        // Requires both a READY-or-later state and a connected, unclosed socket.
        return state.isAtLeastReady() && isSocketConnected();
    }

    // ===================== Fail Handling =====================

    private void handleJoinFailure(ErrorCode error, String message) {
        if (terminated.get()) {
            Logger.tag(tag).debug("Ignoring join flow failure after terminal disconnect.");
            return;
        }
        // Inside a reconnect cycle, a join failure counts as one more failed attempt. Outside one,
        // the state is reset to DISCONNECTED and a new cycle starts. onConnectionReset fires in
        // both cases.
        if (reconnecting.get()) {
            Logger.tag(tag).warn("Reconnect flow failed during join stage: %s", AuthRequest.redactAll(message));
            callback.onConnectionReset();
            onReconnectFailed();
        } else {
            Logger.tag(tag).warn("Initial join flow failed, triggering reconnect. code=%s, message=%s", error, AuthRequest.redactAll(message));
            callback.onConnectionReset();
            setState(Session.DISCONNECTED);
            triggerReconnect();
        }
    }

    private void markTerminalDisconnect(String reason) {
        // The compareAndSet logs only the first terminal reason; the reconnecting flag is cleared
        // on every call.
        if (terminated.compareAndSet(false, true)) {
            Logger.tag(tag).debug("Terminal disconnect: %s", AuthRequest.redactAll(reason));
        }
        reconnecting.set(false);
    }

    private void disconnectAsync() {
        // closeConnection runs before onDisconnected, so the callback sees the socket already
        // closed.
        NetworkExecutor.runOnMainThread(() -> {
            closeConnection();
            callback.onDisconnected();
        });
    }

    private void interruptListenThread() {
        // getAndSet(null) hands the thread reference to exactly one closer. The current thread is
        // skipped so a listener closing its own connection does not interrupt itself.
        Thread active = listenThread.getAndSet(null);
        if (active != null && active != Thread.currentThread()) {
            active.interrupt();
        }
    }

    private void clearListenThread() {
        listenThread.compareAndSet(Thread.currentThread(), null);
    }

    /**
     * cancel(false) stops only a queued attempt; an attempt already running finishes.
     */
    private void cancelReconnectTask() {
        synchronized (reconnectLock) {
            ScheduledFuture<?> task = reconnectTask;
            reconnectTask = null;
            if (task != null && !task.isDone()) {
                task.cancel(false);
            }
        }
    }

    /**
     * Reads the base retry delay, cap, timeout and heartbeat interval from the config. The
     * configured retry count is only logged, and retryLimit is set to -1.
     */
    private void applyConfigs(VodkaNetConfigs serviceConfig) {
        retryDelayMs = serviceConfig.getTcpRetryDelayMs();
        maxRetryDelayMs = serviceConfig.getTcpMaxRetryDelayMs();
        timeoutMs = serviceConfig.getTcpTimeout();
        heartbeatIntervalMs = serviceConfig.getTcpHeartbeatInternal();
        int configuredRetries = serviceConfig.getTcpRetries();
        retryLimit = -1;
        Logger.tag(tag).debug("SignalingClient: configuredRetries=%d, retryLimit=unlimited, retryDelayMs=%d, maxRetryDelayMs=%d, connectTimeoutMs=%d, heartbeatIntervalMs=%d",
                configuredRetries, retryDelayMs, maxRetryDelayMs, timeoutMs, heartbeatIntervalMs);
    }

    /**
     * Assigned in the constructor before applyConfigs runs. joinChannel reads it for the fmtp
     * line, and onReconnectSuccess for the delay reset.
     */
    private final VodkaNetConfigs configs;


}
