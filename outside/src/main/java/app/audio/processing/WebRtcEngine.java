/*
 * Drives one WebRTC audio call. It builds a PeerConnectionFactory and audio device module from
 * VodkaNetConfigs, creates the PeerConnection, runs the offer/answer exchange with FMTP rewriting,
 * and switches microphone capture on and off. An AtomicInteger generation is bumped on each
 * connection creation and on each teardown; every asynchronous SDP and observer callback compares
 * the value it captured against it, so results from an older connection are dropped. Microphone
 * requests are merged into one desired flag under micLock and applied by a single background drain
 * loop, which changes capture only while ICE is connected. Headset route changes feed back into
 * AEC selection, either by rebuilding the factory before a connection or by swapping processing
 * constraints at runtime; the expected order is initializePeerConnectionFactory,
 * createPeerConnection, SDP exchange, then release or cleanupChannel.
 */
package app.audio.processing;

import app.voip.util.NetworkExecutor;
import app.voip.util.SdpFmtpEditor;
import app.voip.util.SecretRedactor;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaRecorder;
import android.os.Build;

import app.audio.CompletionCallback;
import app.signaling.EventReporter;
import audio.route.AudioRouteManager;

import com.ixtefen.android.vodka.PcmDumpCallback;
import com.ixtefen.android.vodka.model.VodkaConnectState;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Loggable;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.NetEqConfig;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

import com.zalsabex.sdk.helper.Logger;

public class WebRtcEngine {
    /**
     * Process-wide flag guarded by the class lock in initFactoryGlobals, so
     * PeerConnectionFactory.initialize runs at most once per process and later engines reuse that
     * first initialization.
     */
    private static boolean factoryInitialized = false;

    /**
     * Field-trial string given to that single global initialization; later requests with a
     * different string are only logged, never applied.
     */
    private static String fieldTrials = "";

    private AudioTrack localAudioTrack;
    private AudioSource audioSource;
    private PeerConnectionFactory factory;
    /**
     * Volatile because SDP callbacks, the ICE observer and the background mic drain read it from
     * other threads. Most methods copy it into a local first, so a concurrent teardown that nulls
     * the field cannot swap it between their check and use.
     */
    private volatile PeerConnection peerConnection;
    /**
     * Transceiver the local track is attached to. It is created SEND_ONLY in createPeerConnection,
     * or lazily in addLocalAudioTrack when missing, and cleared in teardown.
     */
    private RtpTransceiver audioTransceiver;
    private SpeakerDetector speakerDetector;

    private final Context context;
    private EngineEvents engineListener;
    /**
     * Connection generation counter. createPeerConnection and teardown each increment it, and
     * callbacks that captured an older value are ignored by isCurrentConnection or
     * ConnectionObserver.isActiveVersion. Example: a connection created at 3 whose
     * setRemoteDescription completes after teardown has moved the counter to 4 is dropped, and its
     * SignalingCallback is never called.
     */
    private final AtomicInteger offerVersion = new AtomicInteger(0);


    /**
     * Config cached by initializePeerConnectionFactory or applyNetConfigs; ensureFactory, FMTP
     * rewriting, capture start and connection setup all read it, so those paths need it set first.
     */
    private VodkaNetConfigs netConfigs;
    private final AudioDumpController audioDumpController;
    /**
     * Only null and empty count as blank; a whitespace-only id such as " " passes and is used as a
     * map key.
     */
    private static boolean isBlank(String s) {
        return s == null || s.isEmpty();
    }

    private WebRtcQualityMonitor qualityMonitor;
    private EventReporter statsReporter;
    private RtcStatsSource statsSource;

    /**
     * Global remote playback gain, multiplied with each entry's own gain in trackVolume.
     */
    private volatile float remoteVolume = 1.0f;
    /**
     * Last requested speaker mute, kept so applyNetConfigs can push it to the audio module again.
     */
    private volatile boolean speakerMuted = false;
    /**
     * Accepts finite gains from 0 to 10 inclusive; NaN, infinities, negatives and values above 10
     * are rejected before any state changes.
     */
    private static boolean isInvalidVolume(float vol) { return Float.isNaN(vol) || Float.isInfinite(vol) || vol < 0f || vol > 10f; }
    /**
     * Per-key remote audio state: the tracks currently playing under that key plus a gain.
     * volumeSet records an explicit setUserVolume, which keeps the entry alive after its tracks go
     * so the gain still applies to tracks that arrive later.
     */
    private static class RemoteTrackState {
        final CopyOnWriteArrayList<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        volatile float volume = 1f;
        volatile boolean volumeSet = false;
    }
    /**
     * Keyed by the stream id with its server prefix stripped, or by a synthetic track: key when
     * that id is blank; an entry can exist with no tracks when setUserVolume ran before any track
     * arrived.
     */
    private final ConcurrentMap<String, RemoteTrackState> remoteTracks = new ConcurrentHashMap<>();
    /**
     * Set when ICE reaches CHECKING; release tests and clears it with compareAndSet to decide on a
     * teardown even when no resources look active.
     */
    private final AtomicBoolean iceChecking = new AtomicBoolean(false);
    /**
     * Latency monitors by label; createDataChannel always uses the label "dataChannel", so a
     * second call replaces the earlier map entry.
     */
    private final ConcurrentMap<String, DataChannelLatencyMonitor> dataChannels = new ConcurrentHashMap<>();
    private UserIdProvider userIdProvider;

    private AudioStreamProcessor audioStreamProcessor;
    private AudioReportConfig reportConfig;

    private AudioProcessing audioProcessing;

    private AudioRouteManager headsetRouter;


    private JavaAudioDeviceModule audioDeviceModule;
    /**
     * Guards micDesired and micDrainRunning together so a new request and the drain loop's exit
     * check cannot interleave between reading and updating them.
     */
    private final Object micLock = new Object();
    /**
     * Latest requested microphone state; only the newest value matters, since each request
     * overwrites the previous one.
     */
    private volatile boolean micDesired = false;
    /**
     * True while a drain loop is scheduled or running; only the caller that flips it from false
     * starts a new loop.
     */
    private boolean micDrainRunning = false;

    /**
     * Chooses which listener method receives the created local offer; both purposes build the same
     * offer constraints.
     */
    private enum OfferPurpose {
        DEFAULT,
        ICE_RESTART
    }

    public interface UserIdProvider {
        String get();
    }

    /**
     * Creates the dump controller and route manager at once; the factory and connection are built
     * later by initializePeerConnectionFactory and createPeerConnection.
     */
    public WebRtcEngine(Context context) {
        this.context = context;
        this.audioDumpController = new AudioDumpController();
        initAudioManager();
    }

    /**
     * Stores the route manager and registers the route-change listener on it; with null, the paths
     * that check headsetRouter for null take over.
     */
    void setHeadsetRouter(AudioRouteManager mgmt) {
        this.headsetRouter = mgmt;
        bindHeadsetRouter(mgmt);
    }

    private void initAudioManager() {
        // If AudioRouteManager construction throws, the engine runs without a router:
        // isHeadsetRouteActive then reports false and applyMicRoute switches playout directly on a
        // background task.
        try {
            setHeadsetRouter(new AudioRouteManager(context));
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").errorWithCause(e, "Failed to initialize AudioManager");
            setHeadsetRouter(null);
        }
    }

    public interface SignalingCallback {
        void onFailure(String error);

        void onSuccess(String sdp);
    }

    // 把 algorithm info 逐行写到日志。
    private void logAlgorithmInfo(String reason) {
        // Reads the field once so a concurrent refresh or teardown replacing it cannot strike
        // between the null check and the call; errors while building the text are logged instead
        // of reaching the initialization path.
        AudioProcessing processing = audioProcessing;
        if (processing == null) {
            Logger.tag("WebRTCEngine").warn("Algorithm info (%s): <not initialized>", reason);
            return;
        }
        try {
            logAlgorithmLines(reason, processing.getAlgorithmInfo());
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to build algorithm info for log, reason=%s", reason);
        }
    }

    private boolean invert(boolean b) {
        return !b;
    }

    private void logAlgorithmLines(String reason, String algorithmInfo) {
        // Splits on LF or CRLF so each line becomes its own log entry between begin and end
        // markers; null or empty text logs a single empty marker instead.
        if (algorithmInfo == null || algorithmInfo.isEmpty()) {
            Logger.tag("WebRTCEngine").warn("Algorithm info (%s): <empty>", reason);
            return;
        }
        Logger.tag("WebRTCEngine").warn("Algorithm info (%s) begin", reason);
        String[] lines = algorithmInfo.split("\\r?\\n");
        for (String line : lines) {
            Logger.tag("WebRTCEngine").warn("Algorithm info | %s", line);
        }
        Logger.tag("WebRTCEngine").warn("Algorithm info (%s) end", reason);
    }

    // 服务器 offer -> setRemote(offer) -> 创建 answer -> setLocal(answer)。
    public void handleServerOffer(String serverOfferSdp, final SignalingCallback callback) {
        // Captures the connection and generation once; every callback below compares against them
        // and returns silently on mismatch, so the caller's SignalingCallback never fires for a
        // superseded connection. On success the chain continues in createServerAnswer, whose
        // onSuccess carries the rewritten answer SDP.
        final PeerConnection pc = peerConnection;
        final int version = offerVersion.get();
        if (pc == null) {
            Logger.tag("WebRTCEngine").error("PeerConnection is null, cannot handle server offer");
            if (callback != null) {
                callback.onFailure("PeerConnection is null");
            }
            return;
        }

        if (serverOfferSdp == null || serverOfferSdp.isEmpty()) {
            Logger.tag("WebRTCEngine").error("Server offer SDP is empty");
            if (callback != null) {
                callback.onFailure("Server offer SDP is empty");
            }
            return;
        }

        try {
            // setRemoteDescription can also throw synchronously; that path passes e.getMessage(),
            // which may be null, to the callback.
            pc.setRemoteDescription(new SdpObserverAdapter() {
                @Override
                public void onSetSuccess() {
                    if (!isCurrentConnection("handleServerOffer.onSetSuccess", pc, version)) {
                        return;
                    }
                    Logger.tag("WebRTCEngine").debug("Remote offer set successfully");
                    createServerAnswer(pc, version, callback);
                }

                @Override
                public void onSetFailure(String error) {
                    if (!isCurrentConnection("handleServerOffer.onSetFailure", pc, version)) {
                        return;
                    }
                    // The callback gets the raw error text while the log gets the redacted form.
                    String errorMsg = String.format("Set remote offer failed: %s", error);
                    Logger.tag("WebRTCEngine").error("Set remote offer failed: %s", SecretRedactor.redactAll(error));
                    if (callback != null) {
                        callback.onFailure(errorMsg);
                    }
                }
            }, new SessionDescription(SessionDescription.Type.OFFER, serverOfferSdp));
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").errorWithCause(e, "setRemoteDescription(offer) crashed");
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        }
    }

    // 主动呼叫流程：setRemote(answer)。
    public void handleRemoteAnswer(String sdpAnswer, final SignalingCallback callback) {
        // Caller-side flow: the remote answer completes a negotiation started by
        // createDefaultOffer or restartIce, so onSuccess carries an empty string rather than an
        // SDP. Stale completions are dropped as in handleServerOffer.
        final PeerConnection pc = peerConnection;
        final int version = offerVersion.get();
        if (pc == null) {
            Logger.tag("WebRTCEngine").error("PeerConnection is null, cannot handle remote answer");
            if (callback != null) {
                callback.onFailure("PeerConnection is null");
            }
            return;
        }

        if (sdpAnswer == null || sdpAnswer.isEmpty()) {
            Logger.tag("WebRTCEngine").error("Remote answer SDP is empty");
            if (callback != null) {
                callback.onFailure("Remote answer SDP is empty");
            }
            return;
        }

        try {
            pc.setRemoteDescription(new SdpObserverAdapter() {
                @Override
                public void onSetSuccess() {
                    if (!isCurrentConnection("handleRemoteAnswer.onSetSuccess", pc, version)) {
                        return;
                    }
                    Logger.tag("WebRTCEngine").debug("Remote answer set successfully");
                    if (callback != null) {
                        callback.onSuccess("");
                    }
                }

                @Override
                public void onSetFailure(String error) {
                    if (!isCurrentConnection("handleRemoteAnswer.onSetFailure", pc, version)) {
                        return;
                    }
                    Logger.tag("WebRTCEngine").error("Set remote answer failed: %s", SecretRedactor.redactAll(error));
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            }, new SessionDescription(SessionDescription.Type.ANSWER, sdpAnswer));
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").errorWithCause(e, "setRemoteDescription(answer) crashed");
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Builds a fresh offer and, once it is set locally, reports it through
     * onIceRestartSdpSetSuccess rather than onLocalSdpSetSuccess.
     */
    public void restartIce() {
        createOffer(OfferPurpose.ICE_RESTART);
    }

    private void createOffer(OfferPurpose purpose) {
        final PeerConnection pc = peerConnection;
        final int version = offerVersion.get();
        if (pc == null) {
            Logger.tag("WebRTCEngine").error("PeerConnection is null, cannot create offer");
            return;
        }

        Logger.tag("WebRTCEngine").debug("Creating offer, purpose: %s", purpose);

        // Turns playout on and recording off before negotiation, so nothing is captured until
        // applyMicCapture starts recording explicitly; a failure here is only logged and the offer
        // still proceeds.
        try {
            pc.setAudioPlayout(true);
            pc.setAudioRecording(false);
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to set audio playout/recording before offer");
        }

        // Both purposes request IceRestart and receive-audio; OfferPurpose only decides which
        // listener method setLocalSdp calls.
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));

        try {
            pc.createOffer(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    // The created offer goes to setLocalSdp, which rewrites FMTP and sets it with
                    // its own observer; this observer's set callbacks are therefore never used.
                    if (!isCurrentConnection("createOffer.onCreateSuccess", pc, version)) {
                        return;
                    }
                    setLocalSdp(sessionDescription, pc, version, purpose);
                }

                @Override
                public void onSetSuccess() {
                }

                @Override
                public void onCreateFailure(String error) {
                    if (!isCurrentConnection("createOffer.onCreateFailure", pc, version)) {
                        return;
                    }
                    Logger.tag("WebRTCEngine").error("Create offer failed: %s", SecretRedactor.redactAll(error));
                    if (engineListener != null) {
                        engineListener.onLocalSdpCreateFailure(error);
                    }
                }

                @Override
                public void onSetFailure(String s) {
                }
            }, constraints);
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").errorWithCause(e, "createOffer crashed");
            if (engineListener != null) {
                engineListener.onLocalSdpCreateFailure(e.getMessage());
            }
        }
    }

    /**
     * Applies FMTP rewriting to a created offer, sets it as the local description and reports the
     * rewritten SDP to engineListener. Failures at any stage go to onLocalSdpSetFailure, except
     * stale-generation cases, which return silently.
     */
    private void setLocalSdp(SessionDescription sessionDescription, final PeerConnection pc, final int version, final OfferPurpose purpose) {
        if (pc == null) {
            Logger.tag("WebRTCEngine").error("PeerConnection is null, cannot set local SDP");
            if (engineListener != null) {
                engineListener.onLocalSdpSetFailure("PeerConnection is null");
            }
            return;
        }

        if (!isCurrentConnection("setLocalSdp", pc, version)) {
            return;
        }

        // The listener later receives fixedDescription, not the original, so the signalled SDP
        // matches what the connection was given.
        final SessionDescription fixedDescription = applyFmtp(sessionDescription);
        if (fixedDescription == null || fixedDescription.description == null || fixedDescription.description.isEmpty()) {
            Logger.tag("WebRTCEngine").error("Local SDP is empty, cannot set local description");
            if (engineListener != null) {
                engineListener.onLocalSdpSetFailure("Local SDP is empty");
            }
            return;
        }

        Logger.tag("WebRTCEngine").debug("setLocalSdp after modifyFMTP = : %s", SecretRedactor.redactAll(fixedDescription.description));

        try {
            pc.setLocalDescription(new SdpObserverAdapter() {
                @Override
                public void onSetSuccess() {
                    if (!isCurrentConnection("setLocalSdp.onSetSuccess", pc, version)) {
                        return;
                    }
                    Logger.tag("WebRTCEngine").debug("Local description set successfully");
                    if (engineListener != null) {
                        if (purpose == OfferPurpose.ICE_RESTART) {
                            engineListener.onIceRestartSdpSetSuccess(fixedDescription);
                        } else {
                            engineListener.onLocalSdpSetSuccess(fixedDescription);
                        }
                    }
                }

                @Override
                public void onSetFailure(String error) {
                    if (!isCurrentConnection("setLocalSdp.onSetFailure", pc, version)) {
                        return;
                    }
                    Logger.tag("WebRTCEngine").error("Set local description failed: %s", SecretRedactor.redactAll(error));
                    if (engineListener != null) {
                        engineListener.onLocalSdpSetFailure(error);
                    }
                }

            }, fixedDescription);
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").errorWithCause(e, "setLocalDescription crashed");
            if (engineListener != null) {
                engineListener.onLocalSdpSetFailure(e.getMessage());
            }
        }
    }

    /**
     * Second half of the server-offer flow: createAnswer with empty constraints, FMTP rewrite,
     * setLocalDescription, then callback.onSuccess with the rewritten SDP. Each async stage
     * rechecks the generation, so a teardown between stages stops the chain without calling the
     * callback.
     */
    private void createServerAnswer(final PeerConnection pc, final int version, final SignalingCallback callback) {
        if (pc == null) {
            Logger.tag("WebRTCEngine").error("PeerConnection is null, cannot create server answer");
            if (callback != null) {
                callback.onFailure("PeerConnection is null");
            }
            return;
        }

        if (!isCurrentConnection("createServerAnswer", pc, version)) {
            return;
        }

        MediaConstraints answerConstraints = new MediaConstraints();
        try {
            pc.createAnswer(new SdpObserverAdapter() {
                @Override
                public void onCreateSuccess(SessionDescription answerSdp) {
                    if (!isCurrentConnection("createServerAnswer.onCreateSuccess", pc, version)) {
                        return;
                    }
                    if (answerSdp == null || answerSdp.description == null || answerSdp.description.isEmpty()) {
                        Logger.tag("WebRTCEngine").error("Created answer SDP is empty");
                        if (callback != null) {
                            callback.onFailure("Created answer SDP is empty");
                        }
                        return;
                    }
                    Logger.tag("WebRTCEngine").verbose("Local answer created successfully: %s", SecretRedactor.redactAll(answerSdp.description));

                    // Checked again after rewriting because SdpFmtpEditor output is used as
                    // returned; an empty result fails the callback instead of reaching
                    // setLocalDescription.
                    final SessionDescription fixedAnswer = applyFmtp(answerSdp);
                    if (fixedAnswer == null || fixedAnswer.description == null || fixedAnswer.description.isEmpty()) {
                        Logger.tag("WebRTCEngine").error("Fixed answer SDP is empty");
                        if (callback != null) {
                            callback.onFailure("Fixed answer SDP is empty");
                        }
                        return;
                    }

                    try {
                        pc.setLocalDescription(new SdpObserverAdapter() {
                            @Override
                            public void onSetSuccess() {
                                if (!isCurrentConnection("createServerAnswer.setLocalDescription.onSetSuccess", pc, version)) {
                                    return;
                                }
                                Logger.tag("WebRTCEngine").debug("Local description (answer) set successfully: %s", SecretRedactor.redactAll(fixedAnswer.description));
                                if (callback != null) {
                                    callback.onSuccess(fixedAnswer.description);
                                }
                            }

                            @Override
                            public void onSetFailure(String error) {
                                if (!isCurrentConnection("createServerAnswer.setLocalDescription.onSetFailure", pc, version)) {
                                    return;
                                }
                                Logger.tag("WebRTCEngine").error("Set local description (answer) failed: %s", SecretRedactor.redactAll(error));
                                if (callback != null) {
                                    callback.onFailure(error);
                                }
                            }
                        }, fixedAnswer);
                    } catch (RuntimeException e) {
                        Logger.tag("WebRTCEngine").errorWithCause(e, "setLocalDescription(answer) crashed");
                        if (callback != null) {
                            callback.onFailure(e.getMessage());
                        }
                    }
                }

                @Override
                public void onCreateFailure(String s) {
                    if (!isCurrentConnection("createServerAnswer.onCreateFailure", pc, version)) {
                        return;
                    }
                    Logger.tag("WebRTCEngine").error("Create answer failed: %s", SecretRedactor.redactAll(s));
                    if (callback != null) {
                        callback.onFailure(s);
                    }
                }
            }, answerConstraints);
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").errorWithCause(e, "createAnswer crashed");
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        }
    }

    // FMTP 改写失败时返回原始 SDP。
    private SessionDescription applyFmtp(SessionDescription sessionDescription) {
        // Null or empty descriptions pass through untouched. Otherwise params built from
        // netConfigs and the configured audio payload type go to SdpFmtpEditor, and any
        // RuntimeException during that edit returns the unmodified SDP so negotiation can
        // continue.
        if (sessionDescription == null || sessionDescription.description == null || sessionDescription.description.isEmpty()) {
            return sessionDescription;
        }
        Map<String, String> params = SdpFmtpEditor.buildFmtpParams(netConfigs);
        try {
            String fixedSdp = SdpFmtpEditor.applyFmtpParams(sessionDescription.description, netConfigs.getAudioPayloadType(), params);
            return new SessionDescription(sessionDescription.type, fixedSdp);
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to apply FMTP config, keep original SDP");
            return sessionDescription;
        }
    }



    /**
     * Replaces the cached config and clears the mic request without restoring it;
     * reapplyNetConfigs is the variant that turns the microphone back on.
     */
    public void updateNetConfigs(VodkaNetConfigs config) {
        applyNetConfigs(config);
    }

    /**
     * Reads the route's mic flag before applyNetConfigs clears micDesired, then requests the
     * microphone again. Returns true only when the mic was on before and isMicrophoneOn holds
     * right away, which also needs ICE connected; capture itself restarts later on the drain loop,
     * so true does not mean recording has resumed.
     */
    public boolean reapplyNetConfigs(VodkaNetConfigs config) {
        boolean micEnabled = isHeadsetRouteActive();
        applyNetConfigs(config);
        if (micEnabled) {
            setMicrophoneEnabled(true);
        }
        return micEnabled && isMicrophoneOn();
    }

    public VodkaNetConfigs getNetConfigs() {
        return netConfigs;
    }

    /**
     * Tears down any existing call and factory, then rebuilds from config. Each failing step
     * returns early with factory left null, so a later createPeerConnection retries the whole
     * build through ensureFactory with the cached config.
     */
    public synchronized void initializePeerConnectionFactory(VodkaNetConfigs config) {
        Logger.debug("initializePeerConnectionFactory %s", SecretRedactor.redactAll(config.toString()));
        releaseAll();
        this.netConfigs = config;
        try {
            initFactoryGlobals(config);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag("WebRTCEngine").errorWithCause(e, "Failed to initialize PeerConnectionFactory globals");
            return;
        }
        audioDumpController.configure(config, cacheDirPath());

        JavaAudioDeviceModule.Builder deviceModuleBuilder = JavaAudioDeviceModule.builder(context);
        // Initial playout attributes follow the route's current mic flag: voice communication when
        // it is on, media otherwise; applyPlayoutSwitch switches between the two later without a
        // rebuild.
        AudioAttributes innerPlayoutAttrs = buildAudioAttributes();
        deviceModuleBuilder.setAudioAttributes(innerPlayoutAttrs);

        boolean dualOutputEnable = netConfigs.isAudioTrackAttributeCacheEnable();
        deviceModuleBuilder.setAudioTrackAttributeCacheEnabled(dualOutputEnable);
        Logger.tag("WebRTCEngine").debug("Dual WebRtcAudioTrack output enable=%s", dualOutputEnable);
        Logger.tag("WebRTCEngine").warn("AudioTrack usage=%s(%d)", usageName(innerPlayoutAttrs.getUsage()), innerPlayoutAttrs.getUsage());

        deviceModuleBuilder.setAudioRecordStateCallback(new JavaAudioDeviceModule.AudioRecordStateCallback() {
            @Override
            public void onWebRtcAudioRecordStart() {
                Logger.tag("WebRTCEngine").debug("Audio record started");
            }

            @Override
            public void onWebRtcAudioRecordStop() {
                Logger.tag("WebRTCEngine").debug("Audio record stopped");
            }
        });

        deviceModuleBuilder.setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Logger.tag("WebRTCEngine").error("Audio record error: %s", errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Logger.tag("WebRTCEngine").error("Audio record initialization error: %s", errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Logger.tag("WebRTCEngine").error("Audio record start error: %s, code: %s", errorMessage, errorCode);
            }
        });

        // Mono in and out at the configured Opus rate; the same rate and the configured channel
        // count are passed again to selfStartRecording when capture starts.
        deviceModuleBuilder
                .setSampleRate(netConfigs.getAudioOpusSampleRate())
                .setUseStereoOutput(false)
                .setUseStereoInput(false);


        // OpenSL ES settings are applied only for a positive mode; zero or negative leaves the
        // builder's OpenSL ES settings untouched.
        int openSLESMode = netConfigs.getAudioOpenSLESMode();
        if (openSLESMode > 0) {
            int performanceMode = netConfigs.getAudioOpenSLESPerformanceMode();
            deviceModuleBuilder
                    .setOpenSLESMode(openSLESMode)
                    .setOpenSLESPerformanceMode(performanceMode);
            Logger.tag("WebRTCEngine").debug("OpenSL ES mode=%d, performanceMode=%s",
                    openSLESMode, VodkaNetConfigs.formatAudioOpenSLESPerformanceMode(performanceMode));
        }

        // AEC depends on the headset at build time: a connected headset forces NONE, otherwise the
        // configured algorithm applies. refreshAecPolicy and refreshAudioProcessing later compare
        // against the algorithm chosen here.
        VodkaNetConfigs.AudioAecAlg channelAlg = resolveAecAlg();
        Logger.tag("WebRTCEngine").warn("Initialize audio processing, configuredAecAlg=%s, resolvedAecAlg=%s",
                netConfigs.getAudioAecAlg(), channelAlg);
        // The field is assigned before configure and reset to null if configuring throws, so no
        // half-configured processing object stays referenced.
        AudioProcessing processing = audioProcessing = new AudioProcessing(config, channelAlg);
        try {
            processing.configure(deviceModuleBuilder);
            configureAudioRecordSource(deviceModuleBuilder, audioProcessing);
            // A positive value silences the first that many milliseconds of capture; zero leaves
            // capture unmuted from the start.
            int initialCaptureMuteMs = config.getAudioInitialCaptureMuteMs();
            deviceModuleBuilder.setInitialCaptureMuteMs(initialCaptureMuteMs);
            if (initialCaptureMuteMs > 0) {
                Logger.tag("WebRTCEngine").warn(
                        "Initial capture mute enabled: silence first %d ms to mask \u5f00\u9ea6\u70b8\u97f3",
                        initialCaptureMuteMs);
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag("WebRTCEngine").errorWithCause(e, "Failed to configure audio processing");
            audioProcessing = null;
            return;
        }

        try {
            // Module and factory are created together; on failure both fields are cleared so
            // ensureFactory and hasActiveResources see no factory.
            audioDeviceModule = deviceModuleBuilder.createAudioDeviceModule();
            factory = PeerConnectionFactory.builder().setAudioDeviceModule(audioDeviceModule).createPeerConnectionFactory();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag("WebRTCEngine").errorWithCause(e, "Failed to create PeerConnectionFactory");
            audioDeviceModule = null;
            factory = null;
            return;
        }

        // Built only once the module exists, since it is given that module; createPeerConnection
        // initializes it when reporting is enabled.
        audioStreamProcessor = new AudioStreamProcessor(context, audioDeviceModule, config);

        logAlgorithmInfo("initializePeerConnectionFactory");
    }

    public boolean hasHeadsetRouter() {
        return headsetRouter != null;
    }

    private String cacheDirPath() {
        // Prefers the cache dir and falls back to the files dir; with neither, an empty path is
        // handed to the dump controller.
        File dir = context.getCacheDir();
        if (dir == null) dir = context.getFilesDir();
        if (dir == null) {
            Logger.tag("WebRTCEngine").warn("No cache/files dir available for PCM dump");
            return "";
        }
        return new File(dir, "vodka_pcm_dump").getAbsolutePath();
    }

    public boolean exportPcmDump(String name, String tag, String path, PcmDumpCallback callback) {
        // Wraps the caller's callback so its result is delivered through NetworkExecutor.post, not
        // on whatever thread the dump controller reports from; a null callback stays null.
        PcmDumpCallback wrappedCallback = callback == null
                ? null
                : (result, message) -> NetworkExecutor.post(() -> callback.onResult(result, message));
        return audioDumpController.exportDump(name, tag, path, wrappedCallback);
    }

    public boolean stopPcmDump() {
        return audioDumpController.stopDump();
    }

    public boolean resetPcmDump() {
        return audioDumpController.resetDump();
    }

    private void releaseAll() {
        teardown(true);
    }

    /**
     * Clears the mic request even on the early-return path. The compareAndSet both tests and
     * resets iceChecking, so a call after ICE reached CHECKING always tears down, while a repeated
     * call with nothing left to free returns immediately.
     */
    public synchronized void release() {
        setMicDesired(false);
        // 未进入过 ICE checking 且没有残留资源时无需释放。
        if (!iceChecking.compareAndSet(true, false) && !hasActiveResources(true)) {
            return;
        }
        teardown(true);
    }

    public void cleanupChannel() {
        // Route cleanup runs first and its failure is only logged, so release still runs. Clearing
        // remoteTracks afterwards also drops entries kept for explicit user volumes, which
        // teardown preserves.
        AudioRouteManager mgmt = headsetRouter;
        if (mgmt != null) {
            try {
                mgmt.cleanupChannelAudioRoute();
            } catch (RuntimeException e) {
                Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to cleanup channel audio route");
            }
        }
        release();
        remoteTracks.clear();
    }

    // 通话资源之外，includeFactory 为 true 时也把工厂和音频模块算作需要释放的资源。
    private boolean hasActiveResources(boolean includeFactory) {
        // Call-level resources are checked first; factory-level ones count only when
        // includeFactory is true and nothing call-level is left.
        boolean active = peerConnection != null || hasRemoteAudio() || !dataChannels.isEmpty()
                || localAudioTrack != null || audioSource != null || audioTransceiver != null
                || qualityMonitor != null;
        if (!active && includeFactory) {
            return factory != null || audioDeviceModule != null || audioStreamProcessor != null
                    || statsSource != null || audioProcessing != null;
        }
        return active;
    }

    /**
     * Releases in dependency order: stop routing, bump the generation, stop capture, release local
     * media, disable remote tracks, stop data channels, then close and dispose the connection.
     * With releaseFactory true the module and factory are freed and audioProcessing dropped; with
     * false the stream processor is only stopped and the factory is disposed just when PCM dump is
     * enabled.
     */
    private void teardown(boolean releaseFactory) {
        setMicDesired(false);
        AudioRouteManager mgmt = headsetRouter;
        if (mgmt != null) {
            mgmt.stop();
        }
        // Incremented early so SDP and observer callbacks that fire during the rest of the
        // teardown are already treated as stale.
        offerVersion.incrementAndGet();
        releaseQualityMonitor();
        try {
            // Capture is stopped only if a local source or track exists; the finally clears the
            // transceiver and the ICE-checking flag even if stopping throws.
            if (hasLocalAudio()) {
                applyMicCapture(false);
            }
        } catch (Exception e) {
            Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to disable microphone while cleaning up");
        } finally {
            audioTransceiver = null;
            iceChecking.set(false);
        }
        releaseSpeakerDetector();
        AudioStreamProcessor processor = audioStreamProcessor;
        if (processor != null) {
            if (releaseFactory) {
                processor.release();
                audioStreamProcessor = null;
            } else {
                processor.stop();
            }
        }
        releaseLocalTrack();
        releaseAudioSource();
        // Remote tracks are disabled and forgotten, but an entry keyed by a user id with an
        // explicit volume survives, so that volume applies in the next call; track: entries are
        // always removed.
        for (ConcurrentMap.Entry<String, RemoteTrackState> entry : remoteTracks.entrySet()) {
            RemoteTrackState state = entry.getValue();
            for (AudioTrack track : state.tracks) {
                if (track != null && !track.isDisposed()) {
                    try {
                        track.setEnabled(false);
                    } catch (Exception e) {
                        Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to disable remote track");
                    }
                }
            }
            state.tracks.clear();
            if (shouldRemoveRemoteTrack(entry.getKey(), state)) {
                remoteTracks.remove(entry.getKey(), state);
            }
        }
        for (DataChannelLatencyMonitor dataChannel : dataChannels.values()) {
            try {
                dataChannel.stop();
            } catch (Exception e) {
                Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to stop data channel");
            }
        }
        dataChannels.clear();
        // Transceivers are stopped and the connection closed only when ICE is not already CLOSED,
        // but dispose always runs and the field is nulled in finally whatever fails.
        if (peerConnection != null) {
            try {
                PeerConnection.IceConnectionState iceState = peerConnection.iceConnectionState();
                if (iceState != PeerConnection.IceConnectionState.CLOSED) {
                    for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
                        try {
                            transceiver.stop();
                        } catch (RuntimeException e) {
                            Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to stop transceiver");
                        }
                    }
                    peerConnection.close();
                }
                peerConnection.dispose();
            } catch (Exception e) {
                Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to dispose peerConnection");
            } finally {
                peerConnection = null;
            }
        }
        statsSource = null;
        // The module is released before the factory that was built on it.
        if (releaseFactory) {
            if (audioDeviceModule != null) {
                try {
                    audioDeviceModule.release();
                } catch (Exception e) {
                    Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to release audioDeviceModule");
                }
                audioDeviceModule = null;
            }
            if (factory != null) {
                try {
                    factory.dispose();
                } catch (Exception e) {
                    Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to dispose peerConnectionFactory");
                }
                factory = null;
            }
            audioProcessing = null;
        } else if (audioDumpController.isDumpEnabled() && factory != null) {
            try {
                factory.dispose();
            } catch (Exception e) {
                Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to dispose peerConnectionFactory for pcm dump");
            }
            factory = null;
        }
    }

    public boolean isPcmDumpEnabled() {
        return audioDumpController.isDumpEnabled();
    }

    public boolean isPcmDumpRunning() {
        return audioDumpController.isDumpRunning();
    }

    /**
     * Unlike logAlgorithmInfo, an exception from getAlgorithmInfo reaches the caller here; an
     * uninitialized engine returns a fixed message.
     */
    public String getAlgorithmInfo() {
        AudioProcessing processing = audioProcessing;
        if (processing == null) {
            Logger.tag("WebRTCEngine").warn("Algorithm info (getAlgorithmInfo): <not initialized>");
            return "Algorithm info is not initialized.";
        }
        String info = processing.getAlgorithmInfo();
        logAlgorithmLines("getAlgorithmInfo", info);
        return info;
    }

    /**
     * Ignored when no stream processor exists, as before the factory is built or after a full
     * release; the callback is not kept for a later processor.
     */
    public void setAudioStreamCallback(CompletionCallback callback) {
        AudioStreamProcessor processor = audioStreamProcessor;
        if (processor != null) {
            processor.setCallback(callback);
        }
    }

    public void setEngineListener(EngineEvents listener) {
        this.engineListener = listener;
    }

    public void setReportConfig(AudioReportConfig reportConfig) {
        this.reportConfig = reportConfig;
    }

    /**
     * Outcome of record-source resolution: the configured value, the value actually given to the
     * module, and why; all three are logged and passed to AudioProcessing.
     */
    private static class RecordSourceChoice {
        final int configuredSource;
        final int effectiveSource;
        final String reason;

        RecordSourceChoice(int configuredSource, int effectiveSource, String reason) {
            this.configuredSource = configuredSource;
            this.effectiveSource = effectiveSource;
            this.reason = reason;
        }
    }

    /**
     * Rebuilds from the cached netConfigs when a teardown or failed build left the factory null;
     * the build can fail again, so callers check factory afterwards.
     */
    private void ensureFactory() {
        if (factory != null) {
            return;
        }
        Logger.tag("WebRTCEngine").debug("PeerConnectionFactory was released, recreating it from cached net configs.");
        initializePeerConnectionFactory(netConfigs);
    }

    /**
     * The flag is stored even with no module, so applyNetConfigs can apply it later; the module
     * call is skipped in that case.
     */
    public void setSpeakerMuted(boolean isSpeakerMuted) {
        speakerMuted = isSpeakerMuted;
        setSpeakerMute(isSpeakerMuted);
    }

    private void setSpeakerMute(boolean isSpeakerMuted) {
        JavaAudioDeviceModule module = audioDeviceModule;
        if (module != null) {
            try {
                module.setSpeakerMute(isSpeakerMuted);
            } catch (RuntimeException e) {
                Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to set speaker mute");
            }
        }
    }

    public boolean isSpeakerMuted() {
        return speakerMuted;
    }

    public boolean isIceConnected() {
        return isIceConnectedState(getIceState());
    }

    /**
     * Returns null when there is no connection or the native query throws, which
     * isIceConnectedState treats as not connected.
     */
    private PeerConnection.IceConnectionState getIceState() {
        try {
            PeerConnection pc = peerConnection;
            return pc == null ? null : pc.iceConnectionState();
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to query PeerConnection state");
            return null;
        }
    }

    private static boolean isIceConnectedState(PeerConnection.IceConnectionState state) {
        return state == PeerConnection.IceConnectionState.CONNECTED
                || state == PeerConnection.IceConnectionState.COMPLETED;
    }

    /**
     * Combines ICE connectivity with the route manager's mic flag; it does not check whether
     * capture is actually running.
     */
    public boolean isMicrophoneOn() {
        return isIceConnected() && isHeadsetRouteActive();
    }

    public boolean isAnyReportEnabled() {
        return isEventReportEnabled() || (reportConfig != null && reportConfig.isReportEnabled());
    }

    // 把麦克风请求合并成单槽 desired；耗时操作在后台逐步应用最新状态。
    public void setMicrophoneEnabled(boolean enabled) {
        // The request is recorded first, then the route manager is stopped and its mic flag
        // updated at once, so isHeadsetRouteActive reflects the request while the slow capture
        // change runs on the drain. Example: enable then disable quickly while a drain runs; the
        // second call only overwrites micDesired and logs the merge, and the loop picks up false
        // on its next pass.
        boolean shouldStartDrain = markMicDesired(enabled);
        stopHeadsetRoute();

        AudioRouteManager mgmt = headsetRouter;
        if (mgmt != null) {
            try {
                mgmt.setMicEnabled(enabled);
            } catch (RuntimeException e) {
                Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to update microphone flag");
            }
        }

        if (shouldStartDrain) {
            NetworkExecutor.runInBackground(this::drainMicControl);
        } else {
            Logger.tag("WebRTCEngine").debug("micControl(%s) coalesced while previous update is running", enabled);
        }
    }

    /**
     * Applies the newest request outside the lock, then exits only if no newer request arrived
     * meanwhile, otherwise loops. micDrainRunning is cleared under the same lock markMicDesired
     * checks, so a request made after the exit check starts its own loop and is never lost.
     */
    private void drainMicControl() {
        while (true) {
            final boolean target;
            synchronized (micLock) {
                target = micDesired;
            }

            applyMicState(target);

            synchronized (micLock) {
                if (micDesired == target) {
                    micDrainRunning = false;
                    return;
                }
                Logger.tag("WebRTCEngine").debug("Drain coalesced micControl target: %s -> %s", target, micDesired);
            }
        }
    }

    /**
     * Returns true when the caller must schedule a drain because none was running; either way the
     * new state overwrites the previous request.
     */
    private boolean markMicDesired(boolean enabled) {
        synchronized (micLock) {
            micDesired = enabled;
            if (micDrainRunning) {
                return false;
            }
            micDrainRunning = true;
            return true;
        }
    }

    /**
     * Sets the request without starting a drain; used by teardown, config changes, release and the
     * rollback in applyMicState.
     */
    private void setMicDesired(boolean enabled) {
        synchronized (micLock) {
            micDesired = enabled;
        }
    }

    /**
     * Tells whether the current request equals the given state; used to notice a request that
     * flipped while slow work was in progress.
     */
    private boolean isMicDesired(boolean enabled) {
        synchronized (micLock) {
            return micDesired == enabled;
        }
    }

    /**
     * ICE must be CONNECTED or COMPLETED, otherwise the request is dropped and not retried, so
     * enabling the mic before connection does nothing until it is asked for again. When capture
     * already matches, only the route is refreshed, and only if the request still matches.
     */
    private void applyMicState(boolean enabled) {
        boolean currentMicrophoneEnabled = hasLocalAudio();
        PeerConnection.IceConnectionState iceState = getIceState();
        if (!isIceConnectedState(iceState)) {
            Logger.tag("WebRTCEngine").warn("Cannot change microphone state to %s, iceState=%s.",
                    enabled ? "enabled" : "disabled", iceState);
            Logger.tag("WebRTCEngine").debug("micControl(%s) rejected:%s: capture=%s->%s",
                    enabled, iceState, currentMicrophoneEnabled, hasLocalAudio());
            return;
        }

        if (enabled == hasLocalAudio()) {
            applyMicRouteUpdate(enabled, "already-state");
            Logger.tag("WebRTCEngine").debug("micControl(%s) already-state: capture=%s->%s",
                    enabled, currentMicrophoneEnabled, hasLocalAudio());
            return;
        }

        flushSpeakerDetector();

        // A failed enable that is still wanted rolls the request back to false and switches the
        // route off. The drain loop then sees desired false against target true and runs once more
        // with false, which lands in the already-state branch because capture was cleaned up.
        if (!applyMicCapture(enabled)) {
            if (enabled && isMicDesired(true)) {
                setMicDesired(false);
                applyMicRoute(false, "micControl-rollback");
            }
            Logger.tag("WebRTCEngine").debug("micControl(%s) failed: capture=%s->%s",
                    enabled, currentMicrophoneEnabled, hasLocalAudio());
            return;
        }
        Logger.tag("WebRTCEngine").debug("micControl(%s) success: capture=%s->%s",
                enabled, currentMicrophoneEnabled, hasLocalAudio());
    }

    // 底层麦克风采集链路：建 AudioTrack -> 配录音路由 -> 配播放 usage -> 启动/停止录音。
    private boolean applyMicCapture(boolean enabled) {
        // Returns false on any failed enable step after stopCapture has undone the partial work.
        // The request is rechecked after the track is built but before recording starts, so a
        // disable that arrived meanwhile cancels the start.
        if (enabled) {
            if (!addLocalAudioTrack()) {
                Logger.tag("WebRTCEngine").debug("micControl(true) capture start failed");
                return false;
            }

            if (audioDeviceModule == null) {
                Logger.tag("WebRTCEngine").error("AudioDeviceModule is null, cannot start recording");
                stopCapture();
                return false;
            }

            if (!isMicDesired(true)) {
                Logger.tag("WebRTCEngine").debug("micControl(true) cancelled before startRecording: desired flipped to false");
                stopCapture();
                return false;
            }

            applyMicRoute(true, "micControl-parallel");

            try {
                // Recording uses the configured Opus rate and channel count; a throw here releases
                // the track and source again.
                int sampleRate = netConfigs.getAudioOpusSampleRate();
                int channels = netConfigs.getAudioChannelCount();
                audioDeviceModule.selfStartRecording(sampleRate, channels);
                Logger.tag("WebRTCEngine").debug("micControl(true) capture start");
            } catch (RuntimeException e) {
                Logger.tag("WebRTCEngine").errorWithCause(e, "Failed to start audio recording");
                stopCapture();
                return false;
            }
        } else {
            applyMicRoute(false, "micControl-parallel");
            stopCapture();
        }
        return true;
    }

    /**
     * With a route manager the playout switch is handed to updateMicRoute as its callback; without
     * one it is posted straight to a background task.
     */
    private void applyMicRoute(boolean enabled, String reason) {
        AudioRouteManager mgmt = headsetRouter;
        if (mgmt == null) {
            NetworkExecutor.runInBackground(() -> applyPlayoutSwitch(enabled));
        } else {
            mgmt.updateMicRoute(enabled, reason, () -> applyPlayoutSwitch(enabled), null);
        }
    }

    private void applyMicRouteUpdate(boolean enabled, String reason) {
        // Drops route updates for a state no longer requested, so an older already-state pass
        // cannot undo a newer request.
        if (!isMicDesired(enabled)) {
            Logger.tag("WebRTCEngine").debug("Skip stale mic route update: enabled=%s, reason=%s", enabled, reason);
            return;
        }

        applyMicRoute(enabled, reason);
    }

    private void stopHeadsetRoute() {
        AudioRouteManager mgmt = headsetRouter;
        if (mgmt != null) {
            mgmt.stop();
        }
    }

    /**
     * On each route change the listener reruns runtime AEC selection and switches playout to match
     * the route's mic flag.
     */
    private void bindHeadsetRouter(AudioRouteManager mgmt) {
        if (mgmt == null) return;

        mgmt.setRouteChangeListener(() -> {
            boolean headsetRouteActive = isHeadsetRouteActive();
            Logger.tag("WebRTCEngine").info("[Route] headset route callback: mic=%s", headsetRouteActive);

            refreshAudioProcessing();
            applyPlayoutSwitch(headsetRouteActive);
        });
    }

    /**
     * Mic on selects voice-communication playout and mic off media playout; switchPlayout's result
     * is only logged. Skipped when no module exists.
     */
    private void applyPlayoutSwitch(boolean mic) {
        JavaAudioDeviceModule module = audioDeviceModule;
        if (module == null) return;

        boolean isMusic = invert(mic);
        int usage = isMusic ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_VOICE_COMMUNICATION;

        try {
            boolean ok = module.switchPlayout(isMusic);
            Logger.tag("WebRTCEngine").info("[Playout] switchPlayout: mic=%s, isMusic=%s, usage=%s(%d), result=%s",
                    mic, isMusic, usageName(usage), usage, ok);
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to switch playout");
        }
    }

    private AudioAttributes buildAudioAttributes() {
        return audioAttributesFor(isHeadsetRouteActive());
    }

    /**
     * False without a router, so the engine then acts as if the mic route is off.
     */
    private boolean isHeadsetRouteActive() {
        AudioRouteManager mgmt = headsetRouter;
        return mgmt != null && mgmt.isMicEnabled();
    }

    /**
     * Keeps an entry only when it has an explicit volume and a real user key. Example: key u1 with
     * volumeSet true is kept with no tracks; key track:123 is removed whatever its volume.
     */
    private boolean shouldRemoveRemoteTrack(String key, RemoteTrackState state) {
        return !state.volumeSet || key.startsWith("track:");
    }

    private AudioAttributes audioAttributesFor(boolean mic) {
        boolean isMusic = invert(mic);
        return isMusic ? buildPlayoutAttributes() : buildCaptureAttributes();
    }

    private AudioAttributes buildPlayoutAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    private AudioAttributes buildCaptureAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    private String usageName(int usage) {
        if (usage == AudioAttributes.USAGE_VOICE_COMMUNICATION) return "VOICE_COMMUNICATION";
        if (usage == AudioAttributes.USAGE_MEDIA) return "MEDIA";
        return String.valueOf(usage);
    }

    // 耳机状态决定回声消除策略：有耳机关闭 AEC，无耳机沿用 netConfigs 的算法选择。
    private VodkaNetConfigs.AudioAecAlg resolveAecAlg() {
        return isHeadsetConnected()
                ? VodkaNetConfigs.AudioAecAlg.NONE
                : netConfigs.getAudioAecAlg();
    }

    /**
     * A missing router or a failed query counts as no headset, which keeps the configured AEC.
     */
    private boolean isHeadsetConnected() {
        AudioRouteManager mgmt = headsetRouter;
        if (mgmt == null) {
            return false;
        }
        try {
            return mgmt.isHeadsetConnected();
        } catch (Exception e) {
            Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to query headset route state, keep AEC enabled");
            return false;
        }
    }

    private RecordSourceChoice currentRecordSource() {
        int configuredSource = netConfigs.getAudioRecordSource();
        return resolveRecordSource(configuredSource);
    }

    // 解析 AUDIO_RECORD_SOURCE，系统版本不支持时回退。
    private RecordSourceChoice resolveRecordSource(int configuredSource) {
        // Three cases fall back: an invalid value uses getRecordSourceFallback, while UNPROCESSED
        // below API 24 and VOICE_PERFORMANCE below API 29 both use VOICE_RECOGNITION. Any other
        // valid value is used unchanged.
        if (!VodkaNetConfigs.isValidAudioRecordSource(configuredSource)) {
            int fallback = getRecordSourceFallback();
            String reason = "invalid AUDIO_RECORD_SOURCE, fallback to software default";
            return new RecordSourceChoice(configuredSource, fallback, reason);
        }
        if (configuredSource == MediaRecorder.AudioSource.UNPROCESSED
                && Build.VERSION.SDK_INT < 24) {
            return new RecordSourceChoice(configuredSource,
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    "UNPROCESSED requires Android 7.0+, fallback to VOICE_RECOGNITION");
        }
        if (configuredSource == MediaRecorder.AudioSource.VOICE_PERFORMANCE
                && Build.VERSION.SDK_INT < 29) {
            return new RecordSourceChoice(configuredSource,
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    "VOICE_PERFORMANCE requires Android 10+, fallback to VOICE_RECOGNITION");
        }
        return new RecordSourceChoice(configuredSource, configuredSource, "explicit net config");
    }

    private void configureAudioRecordSource(JavaAudioDeviceModule.Builder deviceModuleBuilder,
                                            AudioProcessing processing) {
        RecordSourceChoice choice = currentRecordSource();
        // The module records from the effective source; processing receives both values and the
        // reason, and its hardware AEC, NS and AGC flags are logged alongside them.
        deviceModuleBuilder.setAudioSource(choice.effectiveSource);
        processing.setRecordSource(choice.configuredSource, choice.effectiveSource, choice.reason);
        Logger.tag("WebRTCEngine").warn("AudioRecord source=%s, configured=%s, reason=%s, hardwareAEC=%s, hardwareNS=%s, AGC=%s",
                VodkaNetConfigs.formatAudioRecordSource(choice.effectiveSource),
                VodkaNetConfigs.formatAudioRecordSource(choice.configuredSource),
                choice.reason,
                processing.isHardwareAecEnabled(),
                processing.isHardwareNsEnabled(),
                processing.isAgcEnabled());
    }

    /**
     * API level N is 24, so this matches the UNPROCESSED version check in resolveRecordSource.
     */
    private int getRecordSourceFallback() {
        // 无效配置时按系统版本选择默认采集源。
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? MediaRecorder.AudioSource.UNPROCESSED
                : MediaRecorder.AudioSource.VOICE_RECOGNITION;
    }

    /**
     * Runs before each createPeerConnection: if the headset state now calls for a different AEC
     * algorithm, the whole factory is rebuilt, which also tears down any existing call through
     * releaseAll. Does nothing before the first factory build.
     */
    private void refreshAecPolicy() {
        if (factory == null || audioProcessing == null) return;
        VodkaNetConfigs.AudioAecAlg newAlg = resolveAecAlg();
        if (audioProcessing.getAecAlg() == newAlg) return;

        Logger.tag("WebRTCEngine").debug(
                "Headset route AEC policy changed, recreating PeerConnectionFactory. old=%s, new=%s",
                audioProcessing.getAecAlg(),
                newAlg
        );
        // AEC 算法固化在音频处理链和 AudioDeviceModule 上，切换时重建工厂。
        initializePeerConnectionFactory(netConfigs);
    }

    // 运行时按当前路由刷新音频处理参数，不重建工厂。
    public synchronized void refreshAudioProcessing() {
        // Runtime variant driven by route changes, synchronized on the engine like
        // initializePeerConnectionFactory. createAudioProcessing configures a builder that is then
        // discarded, so the running module is not rebuilt and only the new object's constraints
        // take effect. If the mic is on they go to the live AudioSource; otherwise the next
        // addLocalAudioTrack builds its source from them.
        if (factory == null || audioProcessing == null) return;

        AudioProcessing nextAudioProcessing = audioProcessing;

        VodkaNetConfigs.AudioAecAlg newAlg = resolveAecAlg();
        if (nextAudioProcessing.getAecAlg() == newAlg) {
            return;
        }


        try {
            nextAudioProcessing = createAudioProcessing(newAlg);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to refresh audio processing for current route");
            return;
        }

        boolean micEnabled = isHeadsetRouteActive();
        MediaConstraints constraints = nextAudioProcessing.buildConstraints(audioDumpController);
        Logger.tag("WebRTCEngine").debug(
                "Headset route AEC policy changed at runtime. old=%s, new=%s, micEnabled=%s, connected=%s",
                audioProcessing.getAecAlg(),
                newAlg,
                micEnabled,
                isIceConnected()
        );
        if (micEnabled) {
            // 只有真正采集中才更新 source constraints；静音状态下下一次开麦会按最新配置重建 source。
            AudioSource source = audioSource;
            if (source != null) {
                try {
                    source.updateConstraints(constraints);
                    Logger.tag("WebRTCEngine").debug("AudioSource constraints updated for current route");
                } catch (RuntimeException e) {
                    Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to update AudioSource constraints");
                }
            } else {
                Logger.tag("WebRTCEngine").warn("AudioSource is null while microphone is enabled; skip route-based AEC refresh");
            }
        }

        // Swapped in only after constraints were built and applied, so a failure in
        // createAudioProcessing leaves the old object and algorithm in place.
        audioProcessing = nextAudioProcessing;

        logAlgorithmInfo("refreshAudioProcessingForCurrentRoute");

        // The speaker detector is recreated and cleared to match the new processing chain.
        configureSpeakerDetector();
        flushSpeakerDetector();
    }

    private AudioProcessing createAudioProcessing(VodkaNetConfigs.AudioAecAlg aecAlg) {
        AudioProcessing next = new AudioProcessing(netConfigs, aecAlg);
        next.configure(JavaAudioDeviceModule.builder(context));
        return next;
    }

    private void flushSpeakerDetector() {
        SpeakerDetector detector = speakerDetector;
        if (detector != null) {
            detector.reset();
        }
    }

    /**
     * Replaces any existing detector with one bound to the audio module. Its listener reads
     * engineListener at event time, so a later setEngineListener takes effect. Any construction or
     * setup error releases the partial detector and leaves the field null.
     */
    private void configureSpeakerDetector() {
        releaseSpeakerDetector();

        if (audioDeviceModule == null) {
            Logger.tag("WebRTCEngine").warn("configureSpeakerDetector skipped: audioDeviceModule is null");
            return;
        }

        int frameSizeMs = netConfigs.getAudioFrameSizeMs();
        int vadFrameMs = netConfigs.getAudioVadFrameMs();

        try {
            speakerDetector = new SpeakerDetector(
                    audioDeviceModule,
                    netConfigs.getAudioOpusSampleRate(),
                    vadFrameMs,
                    frameSizeMs,
                    new SpeakerDetector.SpeakingListener() {
                        @Override
                        public void onSpeakingStart() {
                            if (engineListener != null) {
                                engineListener.onSpeakingStart();
                            }
                        }

                        @Override
                        public void onSpeakingStop() {
                            if (engineListener != null) {
                                engineListener.onSpeakingStop();
                            }
                        }

                    }
            );

            speakerDetector.setVadMode(netConfigs.getAudioVadMode());
            speakerDetector.setSwitchDelayMs(netConfigs.getAudioSpeakingStatusHangoverMs());
            // Silence and speech thresholds are rescaled by scaleThreshold using the frame size
            // and VAD frame length.
            speakerDetector.setMinSilenceMs(scaleThreshold(netConfigs.getAudioVadSilenceThreshold(), frameSizeMs, vadFrameMs));
            speakerDetector.setMinSpeechMs(scaleThreshold(netConfigs.getAudioVadSpeechThreshold(), frameSizeMs, vadFrameMs));
            speakerDetector.reapplyDetector();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to configure speaker detector");
            if (speakerDetector != null) {
                speakerDetector.release();
            }
            speakerDetector = null;
        }
    }

    /**
     * Multiplies the threshold by frameSizeMs / vadFrameMs, rounds it, and floors it at 1.
     * Example: threshold 10, frame 20, VAD 10 gives 20; threshold 1, frame 10, VAD 30 gives
     * round(0.33) = 0, raised to 1. Any non-positive input returns the threshold unchanged.
     */
    private int scaleThreshold(int threshold, int frameSizeMs, int vadFrameMs) {
        if (threshold <= 0 || frameSizeMs <= 0 || vadFrameMs <= 0) {
            return threshold;
        }
        return Math.max(1, (int) Math.round(threshold * (double) frameSizeMs / vadFrameMs));
    }

    private void releaseSpeakerDetector() {
        SpeakerDetector detector = speakerDetector;
        if (detector != null && !detector.isReleased()) {
            speakerDetector.release();
        }
        speakerDetector = null;
    }

    /**
     * Builds a fresh source and track from the current processing constraints and attaches them to
     * the transceiver's sender, adding a SEND_ONLY transceiver only if none exists. Every failure
     * after creation releases both track and source, so hasLocalAudio reads false again.
     */
    private boolean addLocalAudioTrack() {
        if (factory == null || peerConnection == null || audioProcessing == null) {
            Logger.tag("WebRTCEngine").error(
                    "Cannot add local audio track, factory=%s, peerConnection=%s, algs=%s",
                    factory,
                    peerConnection,
                    audioProcessing
            );
            return false;
        }
        MediaConstraints localAudioConstraints = audioProcessing.buildConstraints(audioDumpController);
        try {
            audioSource = factory.createAudioSource(localAudioConstraints);
            if (audioSource == null) {
                Logger.tag("WebRTCEngine").error("Failed to create local audio source");
                return false;
            }
            localAudioTrack = factory.createAudioTrack("local_audio_track", audioSource);
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").errorWithCause(e, "Failed to create local audio source or track");
            releaseLocalTrack();
            releaseAudioSource();
            return false;
        }
        if (audioSource == null || localAudioTrack == null) {
            Logger.tag("WebRTCEngine").error("Failed to create local audio source or track");
            releaseLocalTrack();
            releaseAudioSource();
            return false;
        }

        if (audioTransceiver == null) {
            try {
                audioTransceiver = peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
            } catch (RuntimeException e) {
                Logger.tag("WebRTCEngine").errorWithCause(e, "Failed to add audio transceiver");
                releaseLocalTrack();
                releaseAudioSource();
                return false;
            }
            if (audioTransceiver == null) {
                Logger.tag("WebRTCEngine").error("Failed to create audio transceiver");
                releaseLocalTrack();
                releaseAudioSource();
                return false;
            }
            try {
                audioTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
            } catch (RuntimeException e) {
                Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to set transceiver direction");
            }
        }
        if (audioTransceiver.getSender() == null) {
            Logger.tag("WebRTCEngine").error("Audio transceiver sender is null");
            releaseLocalTrack();
            releaseAudioSource();
            return false;
        }
        try {
            // takeOwnership is false, so the engine keeps the job of disposing the track in
            // releaseLocalTrack.
            if (!audioTransceiver.getSender().setTrack(localAudioTrack, false)) {
                Logger.tag("WebRTCEngine").error("Failed to attach local audio track to sender");
                releaseLocalTrack();
                releaseAudioSource();
                return false;
            }
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").errorWithCause(e, "Failed to attach local audio track to sender");
            releaseLocalTrack();
            releaseAudioSource();
            return false;
        }

        Logger.tag("WebRTCEngine").debug("Local audio track added: %s", localAudioTrack.id());
        return true;
    }

    /**
     * Stops recording, detaches the track from the sender, then disposes track and source; each
     * step tolerates failure so the later ones still run.
     */
    private void stopCapture() {
        if (audioDeviceModule != null) {
            try {
                audioDeviceModule.selfStopRecording();
            } catch (RuntimeException e) {
                Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to stop audio recording");
            }
        }
        if (audioTransceiver != null && audioTransceiver.getSender() != null) {
            try {
                audioTransceiver.getSender().setTrack(null, false);
            } catch (RuntimeException e) {
                Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to clear sender track");
            }
        }
        releaseLocalTrack();
        releaseAudioSource();
        Logger.tag("WebRTCEngine").debug("micControl(false) capture stop");
    }

    /**
     * The field is nulled before disposal so a second call finds nothing; the track is disabled
     * then disposed, and one already disposed is skipped.
     */
    private synchronized void releaseLocalTrack() {
        AudioTrack torelease = localAudioTrack;
        localAudioTrack = null;
        if (torelease == null) return;
        try {
            if (!torelease.isDisposed()) {
                torelease.setEnabled(false);
                torelease.dispose();
            }
        } catch (Exception e) {
            Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to dispose localAudioTrack");
        }
    }

    private synchronized void releaseAudioSource() {
        AudioSource torelease = audioSource;
        audioSource = null;
        if (torelease == null) return;
        try {
            if (!torelease.isDisposed()) {
                torelease.dispose();
            }
        } catch (Exception e) {
            Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to dispose audioSource");
        }
    }

    public void setUserIdProvider(UserIdProvider userIdProvider) {
        this.userIdProvider = userIdProvider;
    }

    /**
     * Stores the global gain and reapplies the combined gain to every known remote track. Example:
     * remoteVolume 0.5 with a user volume of 2.0 sets the track to 1.0.
     */
    public void setRemoteVolume(float volume) {
        if (isInvalidVolume(volume)) {
            Logger.tag("WebRTCEngine").warn("Invalid remote audio volume: %s", volume);
            return;
        }
        Logger.tag("WebRTCEngine").debug("Setting remote audio volume to: %f", volume);

        this.remoteVolume = volume;

        for (RemoteTrackState state : remoteTracks.values()) {
            for (AudioTrack track : state.tracks) {
                applyTrackVolume(track, trackVolume(state), "remote audio volume");
            }
        }
    }

    /**
     * Creates the entry when missing and marks it explicitly set, so the gain is stored even
     * before any track for that user arrives and is applied by addRemoteTrack later.
     */
    public void setUserVolume(String userId, float volume) {
        if (isBlank(userId)) {
            Logger.tag("WebRTCEngine").warn("Cannot set user volume because userId is empty");
            return;
        }
        if (isInvalidVolume(volume)) {
            Logger.tag("WebRTCEngine").warn("Invalid user volume for %s: %s", userId, volume);
            return;
        }

        RemoteTrackState state = remoteTrackState(userId);
        state.volume = volume;
        state.volumeSet = true;
        if (state.tracks.isEmpty()) {
            Logger.tag("WebRTCEngine").debug("No remote audio track found for userId: %s", userId);
            return;
        }

        for (AudioTrack audioTrack : state.tracks) {
            applyTrackVolume(audioTrack, trackVolume(state), "user audio volume");
        }
    }

    /**
     * Product of the global and per-entry gain, each at most 10 after validation, so the result
     * ranges from 0 to 100; both default to 1.
     */
    private float trackVolume(RemoteTrackState state) {
        return remoteVolume * state.volume;
    }

    private void applyTrackVolume(AudioTrack track, float volume, String volumeType) {
        if (track != null && !track.isDisposed()) {
            try {
                track.setVolume(volume);
            } catch (Exception e) {
                Logger.tag("WebRTCEngine").errorWithCause(e, "Error setting %s", volumeType);
            }
        }
    }

    /**
     * Capture counts as on while either a local source or a local track exists.
     */
    private boolean hasLocalAudio() {
        return (audioSource != null || localAudioTrack != null);
    }

    private boolean hasRemoteAudio() {
        for (RemoteTrackState state : remoteTracks.values()) {
            if (!state.tracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both quality getters return 0.0 until createPeerConnection has built a monitor and after
     * teardown releases it.
     */
    public float getAudioQuality() {
        WebRtcQualityMonitor monitor = qualityMonitor;
        if (monitor == null) {
            return 0.0f;
        }
        return monitor.getAudioQuality();
    }

    public float getNetworkQuality() {
        WebRtcQualityMonitor monitor = qualityMonitor;
        if (monitor == null) {
            return 0.0f;
        }
        return monitor.getNetworkQuality();
    }

    private void releaseQualityMonitor() {
        WebRtcQualityMonitor monitor = qualityMonitor;
        if (monitor != null) {
            monitor.release();
            qualityMonitor = null;
        }
    }

    public String getRemoteIp() {
        WebRtcQualityMonitor monitor = qualityMonitor;
        return monitor != null ? monitor.getRemoteIp() : "";
    }

    public int getRemotePort() {
        WebRtcQualityMonitor monitor = qualityMonitor;
        return monitor != null ? monitor.getRemotePort() : 0;
    }

    /**
     * Uses the configured report interval when positive, else 8000 ms. Example: 5000 returns 5000;
     * 0 or a null config returns 8000.
     */
    public long getQualityUploadIntervalMs() {
        int interval = (netConfigs != null && netConfigs.getEventReportInternal() > 0)
                ? netConfigs.getEventReportInternal()
                : 8000;

        Logger.tag("WebRTCEngine").debug("Audio quality upload interval: %d ms", interval);
        return interval;
    }

    /**
     * Never returns null: a missing provider or a null result both give an empty string.
     */
    public String getUserId() {
        UserIdProvider provider = userIdProvider;
        String userId = provider != null ? provider.get() : "";
        return userId != null ? userId : "";
    }

    public void setupEventReporter(
            VodkaNetConfigs configString,
            String relativePath,
            String channelAdr,
            String userId,
            String hcdEntityId,
            String roomId,
            String sessionId
    ) {
        createStatsReporter(configString, relativePath, channelAdr, userId, hcdEntityId, roomId, sessionId);
    }

    public void logRtcStats() {
        RtcStatsSource source = statsSource;
        if (source == null) {
            return;
        }
        // Stats arrive asynchronously; only succeeded candidate pairs and remote candidates are
        // logged, with the candidate IP redacted.
        source.getStats(rtcStatsReport -> {
            if (rtcStatsReport == null) {
                return;
            }
            Logger.tag("WebRTCEngine").verbose("RTCStatsReport: %s", SecretRedactor.redactAll(rtcStatsReport.toString()));
            for (RTCStats stats : rtcStatsReport.getStatsMap().values()) {
                if ("candidate-pair".equals(stats.getType())) {
                    Map<String, Object> members = stats.getMembers();
                    if ("succeeded".equals(members.get("state"))) {
                        Object currentRoundTripTime = members.get("currentRoundTripTime");
                        Object totalRoundTripTime = members.get("totalRoundTripTime");
                        Object requestsSent = members.get("requestsSent");
                        Object responsesReceived = members.get("responsesReceived");
                        Logger.tag("WebRTCEngine").debug(
                                "Connected ICE Candidate Pair Stats - Current RTT: %s, Total RTT: %s, Requests Sent: %s, Responses Received: %s",
                                currentRoundTripTime,
                                totalRoundTripTime,
                                requestsSent,
                                responsesReceived
                        );
                    }
                }
                if ("remote-candidate".equals(stats.getType())) {
                    Map<String, Object> members = stats.getMembers();
                    Object ip = members.get("ip");
                    Object port = members.get("port");
                    Object protocol = members.get("protocol");
                    Object candidateType = members.get("candidateType");
                    Logger.tag("WebRTCEngine").debug(
                            "Remote ICE Candidate - IP: %s, Port: %s, Protocol: %s, Type: %s",
                            SecretRedactor.redactAll(String.valueOf(ip)),
                            port,
                            protocol,
                            candidateType
                    );
                }
            }
        });
    }

    public boolean isEventReportEnabled() {
        EventReporter reporter = statsReporter;
        return reporter != null && reporter.isEnabled();
    }

    private void createStatsReporter(
            VodkaNetConfigs netConfigString,
            String relativePath,
            String channelAdr,
            String userId,
            String hcdEntityId,
            String roomId,
            String sessionId
    ) {
        statsReporter = new EventReporter(
                netConfigString,
                relativePath,
                channelAdr,
                userId,
                hcdEntityId,
                roomId,
                sessionId
        );
    }

    public EventReporter getEventReporter() {
        return statsReporter;
    }

    /**
     * Creates an unordered channel with zero retransmits, so lost messages are not resent, and
     * starts a latency monitor on it; teardown stops the monitor.
     */
    public void createDataChannel() {
        if (peerConnection == null) {
            Logger.tag("WebRTCEngine").error("PeerConnection is null, cannot create offer");
            return;
        }
        DataChannel.Init init = new DataChannel.Init();
        init.ordered = false;
        init.maxRetransmits = 0;
        DataChannel dataChannel;
        try {
            dataChannel = peerConnection.createDataChannel("dataChannel", init);
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").errorWithCause(e, "Failed to create data channel");
            return;
        }
        if (dataChannel == null) {
            Logger.tag("WebRTCEngine").error("Failed to create data channel");
            return;
        }
        DataChannelLatencyMonitor dataChannelLatencyMonitor = new DataChannelLatencyMonitor(dataChannel, this, reportConfig);
        dataChannelLatencyMonitor.start();
        dataChannels.put("dataChannel", dataChannelLatencyMonitor);
    }

    /**
     * Mean latency over stored monitors, 0.0 when there are none; with the single fixed label this
     * is one monitor's latency.
     */
    public double getDataChannelLatency() {
        if (dataChannels.isEmpty()) {
            return 0.0;
        }
        double totalLatency = 0.0;
        for (DataChannelLatencyMonitor monitor : dataChannels.values()) {
            totalLatency += monitor.getLatency();
        }
        return totalLatency / dataChannels.size();
    }

    /**
     * addIfAbsent ignores a repeated delivery of the same track; the current combined gain is
     * applied at once, so a track arriving after setRemoteVolume or setUserVolume plays at that
     * level.
     */
    private void addRemoteTrack(String email, AudioTrack track) {
        if (track == null) return;
        String key = remoteTrackKey(email, track);
        RemoteTrackState state = remoteTrackState(key);
        state.tracks.addIfAbsent(track);

        applyTrackVolume(track, trackVolume(state), "remote audio volume on add");
    }

    /**
     * The entry goes only when no tracks remain and shouldRemoveRemoteTrack allows it, so an
     * explicit user volume outlives its tracks.
     */
    private void removeRemoteTrack(String email, AudioTrack track) {
        if (track == null) return;
        String key = remoteTrackKey(email, track);
        RemoteTrackState state = remoteTracks.get(key);
        if (state != null) {
            state.tracks.remove(track);
            if (state.tracks.isEmpty() && shouldRemoveRemoteTrack(key, state)) {
                remoteTracks.remove(key, state);
            }
        }
    }

    /**
     * putIfAbsent settles a race between two creators: both end up with whichever state was stored
     * first.
     */
    private RemoteTrackState remoteTrackState(String key) {
        RemoteTrackState state = remoteTracks.get(key);
        if (state != null) return state;

        RemoteTrackState newState = new RemoteTrackState();
        RemoteTrackState prev = remoteTracks.putIfAbsent(key, newState);
        return prev != null ? prev : newState;
    }

    /**
     * Blank ids fall back to a per-track key from the identity hash, such as track:12345, which
     * shouldRemoveRemoteTrack treats as anonymous.
     */
    private String remoteTrackKey(String email, AudioTrack track) {
        if (!isBlank(email)) return email;
        return "track:" + System.identityHashCode(track);
    }

    public void addIceCandidate(IceCandidate iceCandidate) {
        if (iceCandidate == null || iceCandidate.sdp == null || iceCandidate.sdp.isEmpty()) {
            Logger.tag("WebRTCEngine").warn("Invalid ICE candidate, skip add");
            return;
        }
        if (peerConnection == null) {
            Logger.tag("WebRTCEngine").error("PeerConnection is null, cannot add ICE candidate");
            return;
        }
        try {
            peerConnection.addIceCandidate(iceCandidate);
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to add ICE candidate");
            return;
        }

        // The pattern matches only IPv4 candidate lines (foundation, component, transport,
        // priority, then address and port before typ). Other forms, IPv6 included, are still added
        // but do not update the monitor's remote address.
        Pattern pattern = Pattern.compile("candidate:\\d+ \\d+ \\w+ \\d+ (\\d+\\.\\d+\\.\\d+\\.\\d+) (\\d+) typ (\\w+)");
        Matcher matcher = pattern.matcher(iceCandidate.sdp);
        if (matcher.find()) {
            String ip = matcher.group(1);
            String port = matcher.group(2);
            String type = matcher.group(3);

            Logger.tag("WebRTCEngine").debug("Parsed ICE Candidate - IP: %s, Port: %s, Type: %s", SecretRedactor.redactAll(ip), port, type);

            int portInt = 0;
            if (port != null) {
                try {
                    // The port group is all digits, so parsing fails only when the number
                    // overflows int, which leaves port 0.
                    portInt = Integer.parseInt(port);
                } catch (NumberFormatException e) {
                    Logger.tag("WebRTCEngine").errorWithCause(e, "Failed to parse port number: %s", port);
                }
            }

            WebRtcQualityMonitor monitor = qualityMonitor;
            if (monitor != null) {
                monitor.setRemoteAddress(ip, portInt);
            }
        }
    }

    /**
     * A null config keeps the cached netConfigs, yet the route manager still receives the argument
     * as given. The mic request is cleared without being applied, and the stored speaker mute is
     * pushed to the module again.
     */
    private void applyNetConfigs(VodkaNetConfigs config) {
        if (config != null) {
            this.netConfigs = config;
        }
        setMicDesired(false);

        AudioRouteManager mgmt = headsetRouter;
        if (mgmt != null) {
            try {
                mgmt.updateChannelAudioMode(config);
            } catch (RuntimeException e) {
                Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to update channel audio mode state");
            }
        }
        setSpeakerMute(speakerMuted);
    }

    /**
     * Overrides WebRTC defaults only for values the config provides: a positive receiving timeout
     * and each non-null optional timer.
     */
    private void applyIceConfig(PeerConnection.RTCConfiguration peerConnectionConfig, VodkaNetConfigs netConfigs) {
        int iceReceivingTimeout = netConfigs.getAudioIceConnectionReceivingTimeoutMs();
        if (iceReceivingTimeout > 0) {
            peerConnectionConfig.iceConnectionReceivingTimeout = iceReceivingTimeout;
        }
        Integer unwritableTimeout = netConfigs.getAudioIceUnwritableTimeoutMs();
        if (unwritableTimeout != null) {
            peerConnectionConfig.iceUnwritableTimeMs = unwritableTimeout;
        }
        Integer unwritableMinChecks = netConfigs.getAudioIceUnwritableMinChecks();
        if (unwritableMinChecks != null) {
            peerConnectionConfig.iceUnwritableMinChecks = unwritableMinChecks;
        }
        Integer checkMinInterval = netConfigs.getAudioIceCheckMinIntervalMs();
        if (checkMinInterval != null) {
            peerConnectionConfig.iceCheckMinInterval = checkMinInterval;
        }
        Integer stunCandidateKeepaliveInterval = netConfigs.getAudioIceStunCandidateKeepaliveIntervalMs();
        if (stunCandidateKeepaliveInterval != null) {
            peerConnectionConfig.stunCandidateKeepaliveIntervalMs = stunCandidateKeepaliveInterval;
        }
        Integer stableWritablePingInterval = netConfigs.getAudioIceStableWritableConnectionPingIntervalMs();
        if (stableWritablePingInterval != null) {
            peerConnectionConfig.stableWritableConnectionPingIntervalMs = stableWritablePingInterval;
        }
        Logger.tag("WebRTCEngine").debug(
                "ICE connectivity config: receivingTimeoutMs=%d, unwritableTimeoutMs=%s, unwritableMinChecks=%s, checkMinIntervalMs=%s, stunKeepaliveIntervalMs=%s, stableWritablePingIntervalMs=%s, candidateNetworkPolicy=%s(%d), continualGatheringPolicy=%s(%d)",
                iceReceivingTimeout,
                unwritableTimeout,
                unwritableMinChecks,
                checkMinInterval,
                stunCandidateKeepaliveInterval,
                stableWritablePingInterval,
                netConfigs.getAudioIceCandidateNetworkPolicyName(),
                netConfigs.getAudioIceCandidateNetworkPolicy(),
                netConfigs.getAudioIceContinualGatheringPolicyName(),
                netConfigs.getAudioIceContinualGatheringPolicy()
        );
    }

    public void createDefaultOffer() {
        createOffer(OfferPurpose.DEFAULT);
    }

    /**
     * Order matters: refreshAecPolicy may rebuild the factory for a new headset state,
     * ensureFactory rebuilds it if still missing, and only then is the connection created. The
     * generation is bumped before creation so the new ConnectionObserver holds the value that
     * isCurrentConnection and isActiveVersion compare against.
     */
    public void createPeerConnection() {
        refreshAecPolicy();

        ensureFactory();

        if (factory == null) {
            Logger.tag("WebRTCEngine").error("PeerConnectionFactory is null, cannot create PeerConnection");
            return;
        }

        if (audioStreamProcessor != null && reportConfig != null && reportConfig.isReportEnabled()) {
            Logger.tag("WebRTCEngine").debug("Audio reporting is enabled. Initializing AudioStreamProcessor.");
            audioStreamProcessor.initialize();
        } else if (audioStreamProcessor == null) {
            Logger.tag("WebRTCEngine").warn("AudioStreamProcessor is null, cannot initialize.");
        } else {
            Logger.tag("WebRTCEngine").debug("Audio reporting is disabled.");
        }

        // The server list is empty, so no STUN or TURN servers are used when gathering candidates.
        final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        PeerConnection.RTCConfiguration peerConnectionConfig = new PeerConnection.RTCConfiguration(iceServers);
        peerConnectionConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // Policy 0 gathers once and any other value gathers continually; below, network policy 1
        // limits candidates to low-cost networks and anything else allows all, while TCP
        // candidates are disabled.
        peerConnectionConfig.continualGatheringPolicy = netConfigs.getAudioIceContinualGatheringPolicy() == 0
                ? PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
                : PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        peerConnectionConfig.audioJitterBufferFastAccelerate = netConfigs.isAudioJitterBufferFastAccelerate();
        peerConnectionConfig.enableDscp = true;
        peerConnectionConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        peerConnectionConfig.audioJitterBufferMaxPackets = netConfigs.getAudioJitterBufferMaxPackets();
        peerConnectionConfig.audioJitterBufferMinDelayMs = netConfigs.getAudioJitterBufferMinDelayMs();
        peerConnectionConfig.audioJitterBufferMaxDelayMs = netConfigs.getAudioJitterBufferMaxDelayMs();
        peerConnectionConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        peerConnectionConfig.candidateNetworkPolicy = netConfigs.getAudioIceCandidateNetworkPolicy() == 1
                ? PeerConnection.CandidateNetworkPolicy.LOW_COST
                : PeerConnection.CandidateNetworkPolicy.ALL;

        applyIceConfig(peerConnectionConfig, netConfigs);
        int postponeLevelMs = netConfigs.getAudioJitterBufferPostponeDecodeLevel();

        // Set through a static call before the connection is created, not through the
        // per-connection configuration.
        NetEqConfig.setPostponeDecodingLevel(postponeLevelMs);

        final int version = offerVersion.incrementAndGet();
        try {
            peerConnection = factory.createPeerConnection(peerConnectionConfig, new ConnectionObserver(version));
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").errorWithCause(e, "PeerConnection create crashed");
            peerConnection = null;
        }
        if (peerConnection == null) {
            Logger.tag("WebRTCEngine").error("Failed to create PeerConnection");
            if (engineListener != null) {
                engineListener.onLocalSdpCreateFailure("PeerConnection create failed");
            }
            return;
        }
        Logger.tag("WebRTCEngine").debug("PeerConnection created: %s", peerConnection);

        try {
            // A SEND_ONLY audio transceiver is added at creation so the first offer already has an
            // audio section; addLocalAudioTrack reuses it.
            audioTransceiver = peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                    new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY));
        } catch (RuntimeException e) {
            Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to add initial audio transceiver");
            audioTransceiver = null;
        }

        // Stats source and quality monitor are bound to this connection; the monitor starts only
        // when ICE reports CONNECTED.
        statsSource = new RtcStatsSource(peerConnection);

        WebRtcQualityMonitor monitor = new WebRtcQualityMonitor(statsSource, this, headsetRouter);
        qualityMonitor = monitor;

        configureSpeakerDetector();
    }

    /**
     * The trial string is built before taking the class lock, then initialization happens once;
     * WebRTC's internal log at warning level and above is forwarded with messages redacted.
     */
    private void initFactoryGlobals(VodkaNetConfigs config) {
        String requestedFieldTrials = buildFieldTrials(config);
        synchronized (WebRtcEngine.class) {
            if (factoryInitialized) {
                if (!fieldTrials.equals(requestedFieldTrials)) {
                    Logger.tag("WebRTCEngine").warn(
                            "PeerConnectionFactory already initialized. Requested fieldTrials ignored. requested=%s, active=%s",
                            requestedFieldTrials,
                            fieldTrials
                    );
                }
                return;
            }
            final Loggable webRtcLog = (message, severity, tag) -> {
                Logger.tag("WebRTCEngine").warn("Call webRtcLog: " + severity + " " + tag + " " + SecretRedactor.redactAll(message));
            };
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context)
                            .setEnableInternalTracer(false)
                            .setFieldTrials(requestedFieldTrials)
                            .setInjectableLogger(webRtcLog, Logging.Severity.LS_WARNING)
                            .createInitializationOptions()
            );
            factoryInitialized = true;
            fieldTrials = requestedFieldTrials;
            Logger.tag("WebRTCEngine").debug("PeerConnectionFactory initialized, fieldTrials=%s", fieldTrials);
        }
    }

    /**
     * Formats the playout factor without trailing zeros or exponent. Example: 2.0f prints as
     * "2.0", strips to 2, giving WebRTC-AudioDevicePlayoutBufferSizeFactor/2/; 10.0f strips to
     * 1E+1, which toPlainString prints as 10. A null config uses a default VodkaNetConfigs.
     */
    private String buildFieldTrials(VodkaNetConfigs config) {
        VodkaNetConfigs safeConfig = config != null ? config : new VodkaNetConfigs();
        float playoutFactor = safeConfig.getAudioPlayoutBufferSizeFactor();
        BigDecimal factorText = new BigDecimal(Float.toString(playoutFactor)).stripTrailingZeros();
        return "WebRTC-AudioDevicePlayoutBufferSizeFactor/"
                + factorText.toPlainString()
                + "/WebRTC-AudioDevicePeriodicStats/"
                + (safeConfig.isAudioDevicePeriodicStatsEnable() ? "Enabled" : "Disabled")
                + "/";
    }

    /**
     * A callback counts only if its connection is still the current one and no teardown or new
     * connection has bumped the generation since the value was captured.
     */
    private boolean isCurrentConnection(String source, PeerConnection pc, int version) {
        int activeVersion = offerVersion.get();
        if (pc == peerConnection && version == activeVersion) {
            return true;
        }
        Logger.tag("WebRTCEngine").debug("Ignore %s from stale PeerConnection version=%d, activeVersion=%d", source, version, activeVersion);
        return false;
    }

    /**
     * Receives native events for one connection generation; each handler first drops events once
     * the engine has moved on. checkStartMs and elapsedMs time ICE from CHECKING to CONNECTED or
     * FAILED for the connect-state report.
     */
    private class ConnectionObserver implements PeerConnection.Observer {
        private long checkStartMs = 0L;

        private long elapsedMs = 0L;
        private final int version;

        ConnectionObserver(int version) {
            this.version = version;
        }

        private boolean isActiveVersion(String source) {
            int activeVersion = offerVersion.get();
            if (version == activeVersion) {
                return true;
            }
            Logger.tag("WebRTCEngine").debug(
                    "Ignore %s from stale PeerConnection version=%d, activeVersion=%d",
                    source,
                    version,
                    activeVersion
            );
            return false;
        }

        /**
         * The listener is read now but invoked on a background task, which rechecks the generation
         * when it runs, so a teardown in between suppresses the notification.
         */
        private void notifyIceState(PeerConnection.IceConnectionState state) {
            EngineEvents listener = engineListener;
            if (listener == null) {
                return;
            }
            NetworkExecutor.runInBackground(() -> {
                if (!isActiveVersion("onIceConnectionChange.notifyListener")) {
                    return;
                }
                listener.onStatusChanged(state);
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {

        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState connectionState) {
            if (!isActiveVersion("onIceConnectionChange")) {
                return;
            }
            if (connectionState == null) {
                Logger.tag("WebRTCEngine").warn("Ignore null IceConnectionState");
                return;
            }
            Logger.tag("WebRTCEngine").info("Ice State, version=%d, %s => %s", version, peerConnection, connectionState);
            notifyIceState(connectionState);

            // CHECKING starts the timer and marks iceChecking for release; CONNECTED reports
            // elapsed time, starts the quality monitor and logs stats; FAILED reports elapsed
            // time; DISCONNECTED and CLOSED only log, leaving recovery and cleanup to the
            // listener. Other states are only forwarded to the listener.
            switch (connectionState) {
                case CHECKING:
                    iceChecking.set(true);
                    checkStartMs = System.currentTimeMillis();
                    break;
                case CONNECTED:
                    elapsedMs = System.currentTimeMillis() - checkStartMs;
                    EventReporter connectedReporter = statsReporter;
                    if (connectedReporter != null) {
                        connectedReporter.reportConnectState(getUserId(), getRemoteIp(), getRemotePort(), elapsedMs, VodkaConnectState.CONNECTED);
                    }
                    if (qualityMonitor != null) {
                        try {
                            qualityMonitor.start();
                        } catch (RuntimeException e) {
                            Logger.tag("WebRTCEngine").warnWithCause(e, "Failed to start WebRTC quality monitor");
                        }
                    }
                    logRtcStats();
                    break;
                case DISCONNECTED:
                    Logger.tag("WebRTCEngine").warn("ICE DISCONNECTED - transient state, not closing connection. Connection may recover automatically.");
                    break;
                case CLOSED:
                    Logger.tag("WebRTCEngine").debug("ICE CLOSED - defer cleanup to WebRTC listener.");
                    break;
                case FAILED:
                    elapsedMs = System.currentTimeMillis() - checkStartMs;
                    EventReporter failedReporter = statsReporter;
                    if (failedReporter != null) {
                        failedReporter.reportConnectState(getUserId(), getRemoteIp(), getRemotePort(), elapsedMs, VodkaConnectState.FAILED);
                    }
                    Logger.tag("WebRTCEngine").warn("ICE FAILED - defer recovery to WebRTC listener.");
                    break;
            }
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            if (!isActiveVersion("onIceCandidate")) {
                return;
            }
            if (iceCandidate == null || iceCandidate.sdp == null) {
                Logger.tag("WebRTCEngine").warn("Ignore null ICE candidate callback");
                return;
            }
            Logger.tag("WebRTCEngine").debug("onIceCandidate %s", SecretRedactor.redactAll(iceCandidate.sdp));
            if (engineListener != null) {
                engineListener.onIceCandidate(iceCandidate);
            }
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            if (!isActiveVersion("onAddStream")) {
                return;
            }
            if (mediaStream == null) {
                Logger.tag("WebRTCEngine").warn("onAddStream with null MediaStream");
                return;
            }
            Logger.tag("WebRTCEngine").debug("onAddStream %s", mediaStream.getId());

            // Only the first audio track of a stream is tracked, keyed by the stream id without
            // its server prefix.
            String strippedEmail = stripPrefix(mediaStream.getId());

            if (mediaStream.audioTracks != null && !mediaStream.audioTracks.isEmpty()) {
                AudioTrack remoteAudioTrack = mediaStream.audioTracks.get(0);
                addRemoteTrack(strippedEmail, remoteAudioTrack);
                Logger.tag("WebRTCEngine").debug("Remote audio track received: %s", remoteAudioTrack.id());
            } else {
                Logger.tag("WebRTCEngine").warn("No audio tracks found in the remote stream");
            }
            if (engineListener != null) {
                engineListener.onAddRemoteStream(mediaStream);
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            if (!isActiveVersion("onRemoveStream")) {
                return;
            }
            if (mediaStream == null) {
                Logger.tag("WebRTCEngine").warn("onRemoveStream with null MediaStream");
                return;
            }
            Logger.tag("WebRTCEngine").debug("onRemoveStream %s", mediaStream.getId());
            String strippedEmail = stripPrefix(mediaStream.getId());

            if (mediaStream.audioTracks != null && !mediaStream.audioTracks.isEmpty()) {
                AudioTrack remoteAudioTrack = mediaStream.audioTracks.get(0);
                if (remoteAudioTrack != null) {
                    removeRemoteTrack(strippedEmail, remoteAudioTrack);
                    Logger.tag("WebRTCEngine").debug("Remote audio track removed: %s", remoteAudioTrack.id());
                }
            } else {
                Logger.tag("WebRTCEngine").warn("No audio tracks found in the remote stream");
            }
            if (engineListener != null) {
                engineListener.onRemoveRemoteStream();
            }
        }

        /**
         * Strips one known prefix from the start of a stream id. Example: server-sfu-sid-u1 and
         * mcu-sid-u1 both give u1; other ids, blank ones included, come back unchanged.
         */
        private String stripPrefix(String userId) {
            if (isBlank(userId)) {
                return userId;
            }
            String SFU_SID_PREFIX = "server-sfu-sid-";
            String MCU_SID_PREFIX = "mcu-sid-";
            if (userId.startsWith(SFU_SID_PREFIX)) {
                return userId.substring(SFU_SID_PREFIX.length());
            }
            if (userId.startsWith(MCU_SID_PREFIX)) {
                return userId.substring(MCU_SID_PREFIX.length());
            }
            return userId;
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            if (!isActiveVersion("onDataChannel")) {
                return;
            }
            if (dataChannel == null) {
                Logger.tag("WebRTCEngine").warn("onDataChannel with null DataChannel");
                return;
            }
            // Remote data channels are only logged; none is stored in dataChannels or monitored.
            Logger.tag("WebRTCEngine").debug("onDataChannel Add %s", dataChannel.state());
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {

        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            Logger.tag("WebRTCEngine").debug("onIceCandidatesRemoved called");
        }

        @Override
        public void onRenegotiationNeeded() {
            if (!isActiveVersion("onRenegotiationNeeded")) {
                return;
            }
            Logger.tag("WebRTCEngine").debug("onRenegotiationNeeded called");
        }
    }
}
