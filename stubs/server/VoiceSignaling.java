// Stand-in for the voice chat's signaling server: TCP on 127.0.0.1, frames of one protocol byte, a big-endian
// length and an AES-encrypted body (HEARTBEAT frames are echoed, INIT carries a token from /MajorLogin,
// SIGNALING carries a ProtoReq; answers are MessageNotify frames under 0x28). It joins members to channels,
// answers offers, sends its candidate (a UDP socket that answers "ping" with "pong"), relays speaking, reports
// and leaves, and tells members of each other. join/leave add members that are not connected here (other players);
// dropConnections and stop play a server that goes away. A second login of an account puts the first out (0x0B);
// its join takes the first one's place in the channel.
package server;

import app.voip.util.AesCipher;

import com.google.protobuf.ByteString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import protocommon.Common;
import prototcp.Account;
import prototcp.Signalingservice;
import prototcp.Signalingservice.ESignaling.Proto;

public final class VoiceSignaling {
    /** One member of a channel; out is null for a member not connected here. */
    public static final class Member {
        public final String accountId;
        final DataOutputStream out;
        public final Set<String> muted = ConcurrentHashMap.newKeySet();
        public final List<String> receivers = new CopyOnWriteArrayList<>();
        public volatile boolean receiveAll = true, microphoneOpen, speaking;

        Member(String accountId, DataOutputStream out) {
            this.accountId = accountId;
            this.out = out;
        }
    }

    private static VoiceSignaling running;
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Account id to its live connection: a second login of an account puts the first one out. */
    private final Map<String, DataOutputStream> online = new ConcurrentHashMap<>();
    /** Channel id to its members. */
    public final Map<String, List<Member>> channels = new ConcurrentHashMap<>();
    private final ServerSocket server;
    private final DatagramSocket media;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final Thread acceptor;

    private VoiceSignaling() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        media = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        acceptor = daemon(this::accept);
        daemon(this::answerPings);
    }

    public static synchronized VoiceSignaling start() throws IOException {
        if (running == null) running = new VoiceSignaling();
        return running;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Another player, connected elsewhere, joins the channel. */
    public static void join(String channelId, String accountId) throws IOException {
        start().enter(channelId, new Member(accountId, null));
    }

    /** Another player leaves the channel. */
    public static void leave(String channelId, String accountId) throws IOException {
        VoiceSignaling s = start();
        for (Member m : s.channels.getOrDefault(channelId, new ArrayList<>())) {
            if (m.accountId.equals(accountId)) s.exit(channelId, m);
        }
    }

    /** Drops every connection, as when the server goes away for a moment; the clients reconnect. */
    public static void dropConnections() throws IOException {
        for (Socket socket : start().sockets) socket.close();
    }

    /** Stops the server, as when it is down; the next login starts a new one. */
    public static synchronized void stop() throws IOException, InterruptedException {
        if (running == null) return;
        running.server.close();
        // A socket closed while a thread waits in accept() still listens until that thread wakes;
        // till then a connection would still be taken. Once it is back, the port is closed.
        running.acceptor.join();
        running.media.close();
        for (Socket socket : running.sockets) socket.close();
        running = null;
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "VoiceSignaling");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = server.accept();
                sockets.add(socket);
                daemon(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answerPings() {
        byte[] buffer = new byte[256];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                media.receive(packet);
                String text = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                if (text.startsWith("ping ")) {
                    byte[] pong = ("pong " + text.substring(5)).getBytes(StandardCharsets.UTF_8);
                    media.send(new DatagramPacket(pong, pong.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String accountId = null, channelId = null;
        Member self = null;
        DataOutputStream mine = null;
        try (DataInputStream in = new DataInputStream(socket.getInputStream());
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            while (true) {
                int protocol = in.read();
                if (protocol < 0) break;
                if (protocol == Common.EProtocol.Proto.HEARTBEAT_VALUE) {
                    if (accountId == null) break;
                    synchronized (out) {
                        out.writeByte(protocol);
                        out.flush();
                    }
                    continue;
                }
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                byte[] plain = AesCipher.decrypt(body);
                if (protocol == Common.EProtocol.Proto.INIT_VALUE) {
                    accountId = tokens.get(new String(plain, StandardCharsets.UTF_8));
                    if (accountId == null) break; // a token this server did not hand out
                    mine = out;
                    DataOutputStream earlier = online.put(accountId, out);
                    if (earlier != null) {
                        tell(earlier, 0x0B, Common.MessageNotify.newBuilder().setProtocol(0x0B)
                                .setCmd(Account.EAccount.Proto.Proto_MULTILOGIN_NTF_VALUE).build());
                    }
                    continue;
                }
                if (protocol != Common.EProtocol.Proto.SIGNALING_VALUE || accountId == null) break;
                Common.ProtoReq req = Common.ProtoReq.parseFrom(plain);
                switch (req.getCmd()) {
                    case Proto.Proto_JOIN_Channel_VALUE: {
                        Signalingservice.JoinChannelReq join = Signalingservice.JoinChannelReq.parseFrom(req.getData());
                        if (self != null) exit(channelId, self);
                        channelId = join.getChannelId();
                        self = new Member(accountId, out);
                        self.microphoneOpen = !join.getMicrophoneIsClose();
                        List<String> ids = new ArrayList<>();
                        List<Member> members = channels.computeIfAbsent(channelId, k -> new CopyOnWriteArrayList<>());
                        boolean replaced = false;
                        for (Member m : members) {
                            // the account's member from a login put out since (INIT): the new one takes its place, no one told
                            if (m.accountId.equals(accountId) && m.out != null && members.remove(m)) replaced = true;
                            else ids.add(m.accountId);
                        }
                        ids.add(accountId);
                        // in the channel before the answer, as the client may act on it at once
                        if (replaced) members.add(self);
                        else enter(channelId, self);
                        send(self, Proto.Proto_JOIN_Channel_VALUE, Signalingservice.JoinChannelResp.newBuilder()
                                .setChannelId(channelId)
                                .setAnswer(answer(join.getOffer().getSdp()))
                                .setChannelInfo(Signalingservice.ChannelInfo.newBuilder().setChannelId(channelId).addAllAccountIds(ids))
                                .build().toByteString());
                        send(self, Proto.Proto_TRICKLE_VALUE, Signalingservice.TrickleReq.newBuilder()
                                .setIceCandidateInit(Common.ICECandidateInit.newBuilder().setSdpMid("0").setSdpMLineIndex(0)
                                        .setCandidate("candidate:1 1 udp 2122260223 127.0.0.1 " + media.getLocalPort() + " typ host"))
                                .build().toByteString());
                        break;
                    }
                    case Proto.Proto_UPDATE_SDP_VALUE:
                        send(self, Proto.Proto_UPDATE_SDP_VALUE, Signalingservice.UpdateSDPResp.newBuilder()
                                .setAnswer(answer(Signalingservice.UpdateSDPReq.parseFrom(req.getData()).getOffer().getSdp()))
                                .build().toByteString());
                        break;
                    case Proto.Proto_MUTE_VALUE:
                        if (self != null) self.muted.addAll(Signalingservice.ChannelMuteReq.parseFrom(req.getData()).getAccountIdsList());
                        break;
                    case Proto.Proto_UNMUTE_VALUE:
                        if (self != null) self.muted.removeAll(Signalingservice.ChannelUnMuteReq.parseFrom(req.getData()).getAccountIdsList());
                        break;
                    case Proto.Proto_SET_RECEIVER_VALUE:
                        if (self != null) {
                            Signalingservice.SetReceiverReq receivers = Signalingservice.SetReceiverReq.parseFrom(req.getData());
                            self.receiveAll = receivers.getIsAll();
                            self.receivers.clear();
                            self.receivers.addAll(receivers.getAccountIdsList());
                        }
                        break;
                    case Proto.Proto_CHANGE_MICROPHONE_STATUS_VALUE:
                        if (self != null) self.microphoneOpen = Signalingservice.ChangeMicrophoneStatusReq.parseFrom(req.getData()).getIsOpen();
                        break;
                    case Proto.Proto_SYNC_SPEAKING_STATUS_VALUE:
                        if (self == null) break;
                        self.speaking = Signalingservice.SyncSpeakingStatusReq.parseFrom(req.getData()).getIsSpeaking();
                        tellOthers(channelId, self, Proto.Proto_SYNC_SPEAKING_STATUS_VALUE, Signalingservice.OtherSyncSpeakingStatusNty.newBuilder()
                                .setAccountId(accountId).setIsSpeaking(self.speaking).build().toByteString());
                        break;
                    case Proto.Proto_REPORT_VALUE:
                        List<String> reported = Signalingservice.ChannelReportReq.parseFrom(req.getData()).getAccountIdsList();
                        for (Member m : channels.getOrDefault(String.valueOf(channelId), new ArrayList<>())) {
                            if (reported.contains(m.accountId)) send(m, Proto.Proto_REPORT_VALUE, Signalingservice.ReportedNty.newBuilder().setReporter(accountId).build().toByteString());
                        }
                        break;
                    default: // trickle and metrics need no answer here
                        break;
                }
            }
        } catch (Exception e) {
            // the connection is gone
        } finally {
            sockets.remove(socket);
            if (mine != null) online.remove(accountId, mine);
            try {
                socket.close();
                if (self != null) exit(channelId, self);
            } catch (IOException ignored) {
            }
        }
    }

    /** The answer to an offer: the same audio section, sending back what the offer takes. */
    private static Common.RTCSessionDescription answer(String offer) {
        String sdp = offer.replaceAll("a=ice-ufrag:\\S+", "a=ice-ufrag:server").replaceAll("a=ice-pwd:\\S+", "a=ice-pwd:serverserverserver")
                .replace("a=recvonly", "a=sendonly");
        return Common.RTCSessionDescription.newBuilder().setType(Common.EVoiceService.SDP.SDP_ANSWER).setSdp(sdp).build();
    }

    private void enter(String channelId, Member member) throws IOException {
        tellOthers(channelId, member, Proto.Proto_OTHER_JOIN_Channel_VALUE, Signalingservice.OtherJoinChannelNty.newBuilder()
                .setAccountId(member.accountId).setPlatform("Android").build().toByteString());
        channels.computeIfAbsent(channelId, k -> new CopyOnWriteArrayList<>()).add(member);
    }

    private void exit(String channelId, Member member) throws IOException {
        List<Member> members = channels.get(channelId);
        if (members == null || !members.remove(member)) return;
        tellOthers(channelId, member, Proto.Proto_OTHER_LEAVE_Channel_VALUE, Signalingservice.OtherLeaveChannelNty.newBuilder()
                .setAccountId(member.accountId).build().toByteString());
    }

    private void tellOthers(String channelId, Member from, int cmd, ByteString content) throws IOException {
        for (Member m : channels.getOrDefault(channelId, new ArrayList<>())) {
            if (m != from) send(m, cmd, content);
        }
    }

    private static void send(Member to, int cmd, ByteString content) {
        if (to.out == null) return;
        tell(to.out, 0x28, Common.MessageNotify.newBuilder().setProtocol(0x28).setCmd(cmd).setContent(content).build());
    }

    /** A connection that is gone is ended by its own thread; it does not end the connection whose message went to it. */
    private static void tell(DataOutputStream out, int protocol, Common.MessageNotify notify) {
        try {
            write(out, protocol, notify);
        } catch (IOException gone) {
        }
    }

    private static void write(DataOutputStream out, int protocol, Common.MessageNotify notify) throws IOException {
        byte[] body;
        try {
            body = AesCipher.encrypt(notify.toByteArray());
        } catch (Exception e) {
            throw new IOException(e);
        }
        synchronized (out) {
            out.writeByte(protocol);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }
    }
}
