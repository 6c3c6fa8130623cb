// Stand-in for WebRTC's org.webrtc.PeerConnection, audio only: writes an offer with one audio section, takes the
// answer, gathers one host candidate (a UDP socket on 127.0.0.1) and checks connectivity by sending the remote
// candidate a "ping <ufrag>" datagram and waiting for its "pong"; a sent local track records the microphone.
// Callbacks come on the connection's own thread, as from WebRTC's signaling thread.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public static class IceServer {
    }

    /**
     * This stub reads only sdpSemantics from the configuration. WebRTC also applies the ICE
     * servers, transport and TCP candidate policies, gathering policy and jitter-buffer settings,
     * none of which change anything here.
     */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public boolean audioJitterBufferFastAccelerate;
        public boolean enableDscp;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public int audioJitterBufferMaxPackets = 200;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        /** With Unified Plan, remote media comes here, track by track; onAddStream is Plan B's. */
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final Pattern CANDIDATE = Pattern.compile("candidate:\\S+ \\d+ udp \\d+ (\\S+) (\\d+) typ host", Pattern.CASE_INSENSITIVE);

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final SdpSemantics sdpSemantics;
    private final int index;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<InetSocketAddress> remoteCandidates = new ArrayList<>();
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private DatagramSocket socket;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private volatile InetSocketAddress selected;
    private volatile double roundTripTime;
    private boolean disposed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer, int index) {
        this.factory = factory;
        this.observer = observer;
        this.sdpSemantics = config.sdpSemantics;
        this.index = index;
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        RtpSender sender = new RtpSender(track);
        synchronized (senders) {
            senders.add(sender);
        }
        updateRecording();
        return sender;
    }

    public boolean removeTrack(RtpSender sender) {
        boolean removed;
        synchronized (senders) {
            removed = senders.remove(sender);
        }
        updateRecording();
        return removed;
    }

    /**
     * Empty here, so received audio cannot be muted; in WebRTC this turns playout of received
     * audio on or off.
     */
    public void setAudioPlayout(boolean playout) {
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    /**
     * The constraints are ignored, unlike in WebRTC, where they can ask to receive audio. Here the
     * direction depends only on whether a track has been added.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        thread.execute(() -> {
            boolean sending;
            synchronized (senders) {
                sending = !senders.isEmpty();
            }
            String sdp = "v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n"
                    + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:" + ufrag + "\r\na=ice-pwd:" + ufrag + ufrag + "\r\n"
                    + "a=mid:0\r\na=" + (sending ? "sendrecv" : "recvonly") + "\r\na=rtcp-mux\r\n"
                    + "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n";
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    /**
     * This stub never calls onSignalingChange, whereas WebRTC reports HAVE_LOCAL_OFFER after the
     * local offer is set and STABLE once the answer is set.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        thread.execute(() -> {
            if (disposed) return;
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            gather();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        thread.execute(() -> {
            if (disposed) return;
            // Only an answer to a local offer is accepted. WebRTC would also accept a remote
            // offer, so this stub can act only as the offering side.
            if (localDescription == null || sdp.type != SessionDescription.Type.ANSWER || sdp.description == null || !sdp.description.contains("m=audio")) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.name().toLowerCase() + " sdp: no audio answer to the local offer.");
                return;
            }
            remoteDescription = sdp;
            sdpObserver.onSetSuccess();
            boolean remoteSends = sdp.description.contains("a=sendrecv") || sdp.description.contains("a=sendonly");
            if (remoteSends && remoteStream == null) {
                remoteStream = new MediaStream("remote_stream_" + index);
                remoteStream.audioTracks.add(new AudioTrack("remote_audio_" + index));
                if (sdpSemantics == SdpSemantics.UNIFIED_PLAN) {
                    observer.onAddTrack(new RtpReceiver(), new MediaStream[]{remoteStream});
                } else {
                    observer.onAddStream(remoteStream);
                }
            }
            check();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Only UDP host candidates are parsed. WebRTC also accepts server-reflexive, relay and TCP
        // candidates, which this stub rejects by returning false.
        Matcher m = CANDIDATE.matcher(candidate.sdp);
        if (!m.find()) return false;
        InetSocketAddress address = new InetSocketAddress(m.group(1), Integer.parseInt(m.group(2)));
        thread.execute(() -> {
            remoteCandidates.add(address);
            check();
        });
        return true;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        thread.execute(() -> {
            if (disposed) return;
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            JavaAudioDeviceModule recorder = factory.recorder();
            if (sendingTrack() != null) {
                Map<String, Object> source = new LinkedHashMap<>();
                source.put("kind", "audio");
                source.put("trackIdentifier", sendingTrack().id());
                source.put("audioLevel", recorder == null ? 0.0 : recorder.getAudioLevel());
                stats.put("SA1", new RTCStats(now, "media-source", "SA1", source));
            }
            InetSocketAddress remote = selected;
            if (remote != null) {
                Map<String, Object> pair = new LinkedHashMap<>();
                pair.put("state", "succeeded");
                pair.put("currentRoundTripTime", roundTripTime);
                // totalRoundTripTime repeats the single measured check, whereas WebRTC sums the
                // round trip of every response received.
                pair.put("totalRoundTripTime", roundTripTime);
                pair.put("remoteCandidateId", "RC1");
                stats.put("CP1", new RTCStats(now, "candidate-pair", "CP1", pair));
                Map<String, Object> transport = new LinkedHashMap<>();
                transport.put("selectedCandidatePairId", "CP1");
                stats.put("T01", new RTCStats(now, "transport", "T01", transport));
                Map<String, Object> candidate = new LinkedHashMap<>();
                candidate.put("address", remote.getHostString());
                candidate.put("ip", remote.getHostString());
                candidate.put("port", remote.getPort());
                candidate.put("protocol", "udp");
                candidate.put("candidateType", "host");
                stats.put("RC1", new RTCStats(now, "remote-candidate", "RC1", candidate));
            }
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        });
    }

    public void close() {
        thread.execute(() -> {
            if (socket != null) socket.close();
            if (iceState != IceConnectionState.CLOSED) setIceState(IceConnectionState.CLOSED);
        });
    }

    public void dispose() {
        close();
        thread.execute(() -> disposed = true);
        synchronized (senders) {
            senders.clear();
        }
        updateRecording();
        thread.shutdown();
    }

    private MediaStreamTrack sendingTrack() {
        synchronized (senders) {
            for (RtpSender sender : senders) {
                if (sender.track != null && !sender.track.isDisposed() && sender.track.enabled()) return sender.track;
            }
        }
        return null;
    }

    private void updateRecording() {
        JavaAudioDeviceModule recorder = factory.recorder();
        if (recorder == null) return;
        boolean send;
        synchronized (senders) {
            send = !senders.isEmpty();
        }
        if (send) recorder.startRecording();
        else recorder.stopRecording();
    }

    private void gather() {
        try {
            if (socket == null) {
                socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host generation 0 ufrag " + ufrag));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
        } catch (IOException e) {
            PeerConnectionFactory.log(Logging.Severity.LS_ERROR, "PeerConnection", "Failed to gather a host candidate: " + e);
        }
    }

    /** Runs on the connection's thread once both descriptions and a remote candidate are there. */
    private void check() {
        if (disposed || socket == null || remoteDescription == null || remoteCandidates.isEmpty()
                || iceState == IceConnectionState.CONNECTED || iceState == IceConnectionState.CHECKING) return;
        setIceState(IceConnectionState.CHECKING);
        byte[] ping = ("ping " + ufrag).getBytes(StandardCharsets.UTF_8);
        byte[] buffer = new byte[256];
        try {
            Thread.sleep(50); // checks are paced, as ICE paces them
            socket.setSoTimeout(1000);
            for (int attempt = 0; attempt < 5; attempt++) {
                for (InetSocketAddress remote : remoteCandidates) {
                    long sent = System.nanoTime();
                    socket.send(new DatagramPacket(ping, ping.length, remote));
                    try {
                        DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                        socket.receive(reply);
                        if (new String(buffer, 0, reply.getLength(), StandardCharsets.UTF_8).startsWith("pong")) {
                            roundTripTime = (System.nanoTime() - sent) / 1e9;
                            selected = remote;
                            setIceState(IceConnectionState.CONNECTED);
                            return;
                        }
                    } catch (SocketTimeoutException ignored) {
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            PeerConnectionFactory.log(Logging.Severity.LS_WARNING, "PeerConnection", "Connectivity check failed: " + e);
        }
        setIceState(IceConnectionState.FAILED);
    }

    private void setIceState(IceConnectionState state) {
        iceState = state;
        observer.onIceConnectionChange(state);
    }
}
