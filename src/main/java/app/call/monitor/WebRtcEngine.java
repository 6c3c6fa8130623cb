/*
 * Runs a one-to-one audio call over a WebRTC peer connection. The engine builds a factory with a
 * mono 48 kHz audio device module and creates a peer connection with no ICE servers. It makes
 * offers whose Opus format lines are rewritten before being set locally, then applies the remote
 * answer and remote ICE candidates that arrive from signaling. The expected order is constructor,
 * setListener, createPeerConnection, createOffer, then setRemoteAnswer and addRemoteIceCandidate.
 * The observer's ICE state changes set the shared running flag, start stats monitoring and report
 * connect time. setMicrophoneEnabled renegotiates by adding or removing the local track and
 * sending a new offer marked as an update.
 */
package app.call.monitor;

import com.zalsabex.sdk.helper.Logger;

import android.content.Context;

import com.ixtefen.android.vodka.model.VodkaConnectState;

import app.signaling.VodkaEventReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

public class WebRtcEngine {
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private SpeakingDetector activityMonitor;
    /**
     * False for the first offer after createPeerConnection; setMicrophoneEnabled sets it true
     * before renegotiating, and it stays true until the next createPeerConnection. It is passed to
     * onLocalSdpSetSuccess so the listener can tell an initial offer from an update.
     */
    private boolean updatingSdp = false;
    /**
     * Set by createOffer and setMicrophoneEnabled; together with running it decides isCallActive
     * and makes repeated setMicrophoneEnabled calls with the same value a no-op.
     */
    private boolean audioEnabled;
    /**
     * Taken from the most recent IPv4 remote candidate that addRemoteIceCandidate could parse, and
     * used only for connect and failure reporting.
     */
    private String remoteIp;
    private int remotePort;
    /**
     * Set true only on ICE CONNECTED, and cleared on CLOSED or at the end of close().
     */
    private boolean running = false;
    private RtpSender audioSender;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private AudioTrack remoteAudioTrack;
    private EngineListener listener;

    /**
     * Rewrites every "a=fmtp:111" line of an SDP and leaves all other lines unchanged. For
     * example, "a=fmtp:111 minptime=10;useinbandfec=1" becomes "a=fmtp:111
     * minptime=10;useinbandfec=1;stereo=0;sprop-stereo=0;usedtx=1;maxplaybackrate=24000".
     */
    public static class OpusSdpMunger {
        private String mungeOpusLines(String originalSdp) {
            // The description is split on CRLF and rejoined with CRLF after every line, so the
            // result ends with CRLF and any trailing empty lines are dropped by split.
            String[] lines = originalSdp.split("\r\n");
            StringBuilder mungedSdp = new StringBuilder();

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];

                // Every test here is a plain substring match anywhere in the line, not a parameter
                // parse.
                if (line.contains("a=fmtp:111")) {
                    // Because "sprop-stereo=1" contains "stereo=1", this replace also turns
                    // sprop-stereo=1 into sprop-stereo=0.
                    if (line.contains("stereo=1")) {
                        line = line.replace("stereo=1", "stereo=0");
                    } else if (!line.contains("stereo=0")) {
                        line += ";stereo=0";
                    }

                    if (line.contains("sprop-stereo=1")) {
                        line = line.replace("sprop-stereo=1", "sprop-stereo=0");
                    } else if (!line.contains("sprop-stereo=0")) {
                        line += ";sprop-stereo=0";
                    }

                    // Discontinuous transmission is forced on: an explicit usedtx=0 is flipped,
                    // and if the parameter is absent it is appended.
                    if (line.contains("usedtx=0")) {
                        line = line.replace("usedtx=0", "usedtx=1");
                    } else if (!line.contains("usedtx=1")) {
                        line += ";usedtx=1";
                    }

                    // Only the exact text maxplaybackrate=24000 is looked for, so a line that has
                    // a different value gets this one appended after it.
                    if (!line.contains("maxplaybackrate=24000")) {
                        line += ";maxplaybackrate=24000";
                    }
                }

                mungedSdp.append(line).append("\r\n");
            }

            return mungedSdp.toString();
        }

        /**
         * Returns null for null input; otherwise it returns a new description with the same type
         * and only the text rewritten.
         */
        public SessionDescription mungeDescription(SessionDescription sdp) {
            if (sdp == null) {
                return null;
            }

            String modifiedSdp = mungeOpusLines(sdp.description);

            return new SessionDescription(sdp.type, modifiedSdp);
        }
    }

    /**
     * The factory must exist before createPeerConnection or addLocalAudioTrack can be used.
     */
    public WebRtcEngine(Context context) {
        this.initFactory(context);
    }

    /**
     * Needs both the factory and a peer connection, so createPeerConnection must have run first.
     * The sender is kept so that setMicrophoneEnabled(false) can remove the track again.
     */
    private void addLocalAudioTrack() {
        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));

        audioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack = factory.createAudioTrack("local_audio_track", audioSource);
        audioSender = peerConnection.addTrack(localAudioTrack);
        Logger.debug("Local audio track added: %s", localAudioTrack.id());
    }

    private void initFactory(Context context) {
        // Forwards WebRTC's internal log output at warning severity and above into the app logger.
        Loggable webRtcLog = (message, severity, tag) -> {
            Logger.warn(
                    "Call webRtcLog: " + severity + " " + tag + " " + message);
        };
        PeerConnectionFactory.InitializationOptions options = PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .setInjectableLogger(webRtcLog, Logging.Severity.LS_WARNING)
                .createInitializationOptions();
        PeerConnectionFactory.initialize(options);

        JavaAudioDeviceModule.Builder audioModuleBuilder = JavaAudioDeviceModule.builder(context);
        // Counts every captured buffer, so the callback logs only calls 100, 200, 300 and so on.
        AtomicInteger index = new AtomicInteger(0);

        audioModuleBuilder.setSamplesReadyCallback(audioSamples -> {

            if (index.incrementAndGet() % 100 != 0) {
                return;
            }

            Logger.debug("Local audio frame:audioFormat=%d, rate=%d, channels=%d",
                    audioSamples.getAudioFormat(),
                    audioSamples.getSampleRate(),
                    audioSamples.getChannelCount());

            // Dumps the whole buffer as space-separated two-digit hex; a byte of -1 prints as "FF
            // ".
            byte[] data = audioSamples.getData();
            StringBuilder hexString = new StringBuilder();
            for (byte b : data) {
                hexString.append(String.format("%02X ", b));
            }
            Logger.debug("Local audio(hex): %s", hexString.toString());

        });

        audioModuleBuilder.setAudioRecordStateCallback(new JavaAudioDeviceModule.AudioRecordStateCallback() {
            @Override
            public void onWebRtcAudioRecordStart() {
                Logger.debug("Audio record started");
            }

            @Override
            public void onWebRtcAudioRecordStop() {
                Logger.debug("Audio record stopped");
            }
        });

        audioModuleBuilder.setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Logger.error("Audio record error: %s", errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Logger.error("Audio record initialization error: %s", errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode,
                                                      String errorMessage) {
                Logger.error("Audio record start error: %s, code: %s", errorMessage, errorCode);
            }
        });
        // Mono input and output at 48000 Hz, with hardware echo cancellation and noise
        // suppression, matching the stereo=0 settings the munger writes into the SDP.
        JavaAudioDeviceModule audioDeviceModule = audioModuleBuilder
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .setSampleRate(48000)
                .setUseStereoInput(false)
                .setUseStereoOutput(false)
                .createAudioDeviceModule();

        this.factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(audioDeviceModule)
                .createPeerConnectionFactory();

    }

    /**
     * Sets the munged offer, not the one the peer connection created, as the local description. On
     * success, the listener receives that same munged text together with the current updatingSdp
     * flag.
     */
    private void applyLocalSdp(SessionDescription sdp) {
        // modify SDP
        sdp = new OpusSdpMunger().mungeDescription(sdp);
        // A final copy is needed because the anonymous observer cannot capture sdp, which is
        // reassigned above.
        final SessionDescription munged = sdp;
        peerConnection.setLocalDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {

            }

            @Override
            public void onSetSuccess() {
                Logger.info("Local description set successfully: %s", munged.description);
                if (listener != null) {
                    listener.onLocalSdpSetSuccess(munged, updatingSdp);
                }
            }

            @Override
            public void onCreateFailure(String error) {

            }

            @Override
            public void onSetFailure(String error) {
                Logger.error("Set local description failed: %s", error);
                if (listener != null) {
                    listener.onLocalSdpSetFailure(error);
                }
            }
        }, munged);
    }

    // Sets the playback volume of the remote audio track
    public void setRemoteVolume(float volume) {
        Logger.debug("Setting remote audio volume to: %f", volume);

        // Reads the field once so that the null check and the setVolume call use the same track,
        // even if onAddStream or close replaces it meanwhile.
        AudioTrack remoteAudioTrack = this.remoteAudioTrack;

        if (remoteAudioTrack != null) {
            try {
                remoteAudioTrack.setVolume(volume);
            } catch (Exception e) {
                Logger.error(e, "Error setting remote audio volume");
            }
        }
    }

    /**
     * The candidate is handed to the peer connection first; the parse that follows only records an
     * address for reporting. An IPv4 line such as "candidate:1 1 udp 2122260223 <ipv4> 54321 typ
     * host" yields port 54321 and type host. IPv6 or hostname candidates do not match and leave
     * the earlier values in place, and each match overwrites the last.
     */
    public void addRemoteIceCandidate(IceCandidate candidate) {
        peerConnection.addIceCandidate(candidate);
        // Parse ip and port from candidate.sdp
        String sdp = candidate.sdp;
        Pattern pattern = Pattern.compile("candidate:\\d+ \\d+ \\w+ \\d+ (\\d+\\.\\d+\\.\\d+\\.\\d+) (\\d+) typ (\\w+)");
        Matcher matcher = pattern.matcher(sdp);
        if (matcher.find()) {
            String ip = matcher.group(1);
            String port = matcher.group(2);
            String type = matcher.group(3);
            Logger.debug("Parsed ICE Candidate - IP: %s, Port: %s, Type: %s", ip, port, type);
            remoteIp = ip;
            // Group 2 matched digits, so it is not null here, but a digit string too long for an
            // int still throws and is logged.
            if (port != null) {
                try {
                    remotePort = Integer.parseInt(port);
                } catch (NumberFormatException e) {
                    Logger.error(e, "Failed to parse port number: %s", port);
                }
            }
        }
    }

    /**
     * Asynchronous: the report is logged whenever getStats calls back. Only candidate pairs in
     * state "succeeded" are logged, along with every remote candidate in the report.
     */
    public void logConnectionStats() {
        peerConnection.getStats(report -> {
            Logger.verbose("RTCStatsReport: %s", report.toString());
            for (RTCStats stats : report.getStatsMap().values()) {
                if ("candidate-pair".equals(stats.getType())) {
                    Map<String, Object> members = stats.getMembers();
                    if ("succeeded".equals(members.get("state"))) {
                        Logger.info(
                                "Connected ICE Candidate Pair Stats - Current RTT: %s, Total RTT: %s, Requests Sent: %s, Responses Received: %s",
                                members.get("currentRoundTripTime"),
                                members.get("totalRoundTripTime"),
                                members.get("requestsSent"),
                                members.get("responsesReceived"));
                    }
                }

                if ("remote-candidate".equals(stats.getType())) {
                    Map<String, Object> members = stats.getMembers();
                    Logger.info("Remote ICE Candidate - IP: %s, Port: %s, Protocol: %s, Type: %s",
                            members.get("ip"),
                            members.get("port"),
                            members.get("protocol"),
                            members.get("candidateType"));
                }
            }
        });
    }

    public void close() {

        // The cleanup also runs for a call that never connected, and is skipped once the peer
        // connection is gone. running is cleared even if disposal throws.
        if (!running && peerConnection == null)
            return;

        try {
            // The local track is disabled and disposed, while the remote track below is only
            // disabled and dropped; the audio source is disposed after the peer connection.
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(false);
                localAudioTrack.dispose();
                localAudioTrack = null;
            }

            if (remoteAudioTrack != null) {
                remoteAudioTrack.setEnabled(false);
                remoteAudioTrack = null;
            }

            Logger.info("Closing WebRTCEngine...");
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
                Logger.info("PeerConnection closed");
            }
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }

        } catch (Exception e) {
            Logger.error(e, "Error closing PeerConnection");
        }

        // Runs after the try block, so a call that threw during disposal still reports not
        // running.
        running = false;

    }

    /**
     * Requires an existing peer connection. With enableAudio false no track is added, but
     * OfferToReceiveAudio still asks for an audio section to receive the remote side.
     */
    public void createOffer(boolean enableAudio) {
        Logger.debug("createOfferAndJoinRoom: enableAudio=%s, isUpdateSdp=%s", enableAudio, updatingSdp);
        audioEnabled = enableAudio;
        if (enableAudio) {
            addLocalAudioTrack();
        }

        peerConnection.setAudioPlayout(true);

        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // Every offer, including the renegotiation offers sent by setMicrophoneEnabled, requests
        // an ICE restart, which gives each one new ICE credentials.
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("stereo", "false"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxaveragebitrate", "20000"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("useinbandfec", "1"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("sprop-stereo", "0"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googChannels", "1"));

        // On success the offer goes through applyLocalSdp, so the listener hears about it only
        // once the description has been set. A create failure is reported straight to the
        // listener.
        peerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                Logger.info("Offer created successfully: %s", sdp.description);
                applyLocalSdp(sdp);
            }

            @Override
            public void onSetSuccess() {

            }

            @Override
            public void onCreateFailure(String error) {
                Logger.info("Create offer failed: %s", error);
                if (listener != null) {
                    listener.onLocalSdpCreateFailure(error);
                }
            }

            @Override
            public void onSetFailure(String s) {

            }
        }, mediaConstraints);
    }

    /**
     * Replaces the peer connection and the speaking detector, and resets updatingSdp so that the
     * next offer counts as an initial one.
     */
    public void createPeerConnection() {

        updatingSdp = false;

        // No STUN or TURN servers are configured, and TCP candidates are disabled below, so
        // gathering yields only UDP candidates from local interfaces.
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.audioJitterBufferFastAccelerate = true;
        rtcConfig.enableDscp = true;
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        rtcConfig.audioJitterBufferMaxPackets = 20;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        peerConnection = factory.createPeerConnection(rtcConfig, new PeerConnection.Observer() {
            // The observer holds the engine weakly, so each callback first checks that the engine
            // still exists before acting.
            private final WeakReference<WebRtcEngine> engineRef = new WeakReference<>(WebRtcEngine.this);
            private StatsMonitor statsMonitor;
            // Stays 0 until CHECKING is seen; if CONNECTED or FAILED arrives first, the duration
            // is computed from 0.
            long iceStartTime = 0;
            long connectDuration = 0;

            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {

                Logger.debug("onIceConnectionChange, State => %s", state);

                WebRtcEngine engine = engineRef.get();
                if (engine == null) {
                    Logger.warn("WebRTCEngine reference is null, skipping onIceConnectionChange handling");
                    return;
                }

                // The listener receives the enum name, for example "CONNECTED" or "FAILED".
                engine.listener.onStatusChanged(state.toString());

                switch (state) {
                    case CHECKING:
                        // ICE negotiation started
                        iceStartTime = System.currentTimeMillis();
                        break;
                    case CONNECTED:
                        // This is the only place running becomes true, so setMicrophoneEnabled()
                        // does nothing until ICE first reaches CONNECTED.
                        engine.running = true;
                        // Call connected - ice negotiation succeeded
                        connectDuration = System.currentTimeMillis() - iceStartTime;
                        // Reports the last candidate address parsed in addRemoteIceCandidate,
                        // which is not necessarily the address of the pair that connected.
                        VodkaEventReporter.logVoiceConnect(remoteIp, remotePort, connectDuration, VodkaConnectState.CONNECTED);

                        // Start network stats monitoring when call is connected
                        statsMonitor = new StatsMonitor(peerConnection);
                        statsMonitor.start();

                        //Log connection stats
                        logConnectionStats();
                        break;
                    case FAILED:
                        // Call failed - ice negotiation failed
                        close();

                        connectDuration = System.currentTimeMillis() - iceStartTime;
                        VodkaEventReporter.logVoiceConnect(remoteIp, remotePort, connectDuration, VodkaConnectState.FAILED);
                        break;

                    // Stops both monitors; the speaking detector was created in
                    // createPeerConnection, and the stats monitor exists only if CONNECTED was
                    // reached.
                    case CLOSED:
                        engine.running = false;

                        activityMonitor.stop();

                        // Stop monitoring
                        if (statsMonitor != null) {
                            statsMonitor.stop();
                        }
                        // Call ended
                        break;

                    case DISCONNECTED:
                        // ICE disconnected
                        break;

                    case COMPLETED:
                        // ICE negotiation final state
                        break;
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {

                WebRtcEngine engine = engineRef.get();
                if (engine == null) {
                    Logger.warn("WebRTCEngine reference is null, skipping onIceCandidate handling");
                    return;
                }

                Logger.debug("onIceCandidate %s", iceCandidate.sdp);

                // Local candidates go to the listener, which is expected to send them to the
                // remote side through signaling.
                if (engine.listener != null) {
                    engine.listener.onIceCandidate(iceCandidate);
                }

            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                WebRtcEngine engine = engineRef.get();
                if (engine == null) {
                    Logger.warn("WebRTCEngine reference is null, skipping onAddStream handling");
                    return;
                }

                Logger.debug("onAddStream %s", mediaStream.getId());
                // Store reference to the remote audio track
                if (!mediaStream.audioTracks.isEmpty()) {
                    remoteAudioTrack = mediaStream.audioTracks.get(0);
                    Logger.debug("Received remote audio track: %s", remoteAudioTrack.id());
                } else {
                    Logger.warn("No audio tracks found in the remote stream");
                }

                engine.listener.onAddRemoteStream(mediaStream);
            }

            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
                // With UNIFIED_PLAN the remote track arrives here; onAddStream is only called
                // under Plan B.
                for (MediaStream mediaStream : mediaStreams) {
                    onAddStream(mediaStream);
                }
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
                WebRtcEngine engine = engineRef.get();

                if (engine == null) {
                    Logger.warn("WebRTCEngine reference is null, skipping onRemoveStream handling");
                    return;
                }

                Logger.debug("onRemoveStream %s", mediaStream.getId());
                engine.listener.onRemoveRemoteStream();
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                Logger.debug("onDataChannel %s", dataChannel.state());
            }

            @Override
            public void onRenegotiationNeeded() {
            }
        });

        // One detector per peer connection. It is started by setMicrophoneEnabled(true), and
        // stopped when the microphone is disabled or ICE reaches CLOSED.
        activityMonitor = new SpeakingDetector(peerConnection);

        activityMonitor.setListener(new SpeakingDetector.SpeakingListener() {
            @Override
            public void onSpeakingStart() {
                Logger.info("Speaker started speaking");
                if (listener != null) {
                    listener.onSpeakingStart();
                }
            }

            @Override
            public void onSpeakingStop() {
                Logger.info("Speaker stopped speaking");
                if (listener != null)
                    listener.onSpeakingStop();
            }
        });

    }

    /**
     * Wraps the raw text as an ANSWER, so an offer must already have been set locally. The
     * callback may be null, in which case success and failure are only logged.
     */
    public void setRemoteAnswer(String answerSdp, SdpAnswerCallback callback) {
        peerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                Logger.debug("onCreateSuccess called unexpectedly in setRemoteDescription");
            }

            @Override
            public void onSetSuccess() {
                Logger.info("Remote answer set successfully");
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onCreateFailure(String s) {
                Logger.debug("onCreateFailure called unexpectedly in setRemoteDescription: %s", s);
            }

            @Override
            public void onSetFailure(String s) {
                Logger.error("Set remote answer failed: %s", s);
                if (callback != null) {
                    callback.onFailure(s);
                }
            }
        }, new SessionDescription(SessionDescription.Type.ANSWER, answerSdp));
    }

    /**
     * True only after ICE has connected while the local audio track is enabled.
     */
    public boolean isCallActive() {
        return running && audioEnabled;
    }

    public boolean isRunning() {
        return running;
    }

    //set microphone on/off
    public void setMicrophoneEnabled(boolean enabled) {

        if (!running) {
            Logger.info("WebRTCEngine is not running. Cannot change microphone state to %s.",
                    enabled ? "enabled" : "disabled");
            return;
        }

        if (enabled == audioEnabled) {
            Logger.info("Microphone state is already %s, no action taken.",
                    enabled ? "enabled" : "disabled");
            return;
        }

        updatingSdp = true;
        if (enabled) {
            createOffer(enabled);
            activityMonitor.start();
        } else {
            // audioSender holds the sender that addLocalAudioTrack stored, and it is cleared below
            // so that a later enable adds a fresh track.
            peerConnection.removeTrack(audioSender);
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
            if (localAudioTrack != null) {
                localAudioTrack.dispose();
                localAudioTrack = null;
            }
            audioSender = null;
            // The offer is created after the track is gone, so the new SDP describes audio as
            // receive-only from this side.
            createOffer(enabled);
            activityMonitor.stop();
        }
        // Set immediately, although the offer above completes asynchronously; a later create or
        // set failure reaches the listener but does not undo this flag.
        audioEnabled = enabled;
        Logger.info("Microphone %s", enabled ? "enabled" : "disabled");
    }

    /**
     * Replaces any earlier listener.
     */
    public void setListener(EngineListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the engine's events: ICE state names, local candidates to send, remote stream
     * changes, outcomes of local SDP creation and setting (with the munged SDP and the update
     * flag), and speaking start and stop from the detector.
     */
    public interface EngineListener {
        void onStatusChanged(String status);

        void onIceCandidate(IceCandidate candidate);

        void onAddRemoteStream(MediaStream mediaStream);

        void onRemoveRemoteStream();

        void onLocalSdpCreateFailure(String error);

        void onLocalSdpSetFailure(String error);

        void onLocalSdpSetSuccess(SessionDescription sessionDescription, boolean isUpdateSdp);

        void onSpeakingStart();

        void onSpeakingStop();
    }

    /**
     * Reports whether the remote answer passed to setRemoteAnswer could be applied; onFailure
     * carries the WebRTC error text.
     */
    public interface SdpAnswerCallback {
        void onSuccess();

        void onFailure(String error);
    }
}
