/*
 * Runs the VodkaUnity bridge under Robolectric against a test HTTP server and a voice signaling
 * server, and checks the messages the bridge sends to Unity. Each test configures the bridge, acts
 * through VodkaUnity calls or the signaling server, then reads results from UnityPlayer.messages
 * with await, or waits with idle while the main looper is advanced. Every test that joins a
 * channel ends with LeaveChannel and waits for OnLeaveChannel.
 */
package com.ixtefen.android.vodka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;

import app.voip.util.AesCipher;

import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VodkaConst;
import com.unity3d.player.UnityPlayer;

import host.UnityHost;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import server.StandInServer;
import server.VoiceEndpoints;
import server.VoiceSignaling;

@RunWith(RobolectricTestRunner.class)
public class VodkaUnityTest {
    private String server;

    @Before
    public void setUp() throws Exception {
        UnityHost.launch();
        server = StandInServer.start().url();
        // Messages left by an earlier test are cleared under the list's lock, so await sees only
        // this test's output.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        HostPermissions.grant("android.permission.RECORD_AUDIO");
        VodkaConst.TEST_KEY = "0123456789abcdef"; // the AES IV, 16 bytes, which the game sets before Configure
    }

    /** Runs the main looper until Unity got a message for the method, and returns its body. */
    private static String await(String method) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep plus 10 ms of main-looper time, so a missing message
        // fails after roughly ten seconds.
        for (int i = 0; i < 1000; i++) {
            synchronized (UnityPlayer.messages) {
                for (String m : UnityPlayer.messages) {
                    // Messages have the form VodkaHandler|method|body. Only the first match is
                    // removed, so later messages for the same method stay for the next await.
                    if (m.startsWith("VodkaHandler|" + method + "|")) {
                        UnityPlayer.messages.remove(m);
                        // "VodkaHandler|" is 13 characters, so the search starts inside the method
                        // name and finds the pipe after it: "VodkaHandler|OnLeaveChannel|"c1""
                        // yields ""c1"". Returning right after the remove keeps the for-each loop
                        // from walking the changed list.
                        return m.substring(m.indexOf('|', 13) + 1);
                    }
                }
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        throw new AssertionError("no " + method + " in " + UnityPlayer.messages);
    }

    private static void idle(long ms) throws InterruptedException {
        // Waits by wall clock rather than by rounds, so background threads get real time while
        // posted main-thread work still runs every 10 ms.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private void configure(String appKey, String account) throws InterruptedException {
        // Every test uses game "game1" and the test server's URL; only the app key and account
        // differ.
        VodkaUnity.Configure("game1", "1", account, new VodkaConfig(server, appKey, "secret", "", "", 50, "", "eu", false));
    }

    private VoiceSignaling.Member join(String channel, String account) throws Exception {
        configure("game-key", account);
        assertEquals("{\"resultCode\":0,\"message\":\"Init successful\"}", await("OnConfigResult"));
        VodkaUnity.CheckAndJoinChannel(channel);
        assertTrue(await("OnJoinResult").contains("{\"memberID\":\"" + account + "\"}"));
        // Returns the first member the signaling server lists for the channel, which is this
        // account only when the channel was empty before the join.
        return VoiceSignaling.start().channels.get(channel).get(0);
    }

    @Test
    public void joinSeesOtherMembersAndLeaves() throws Exception {
        VoiceEndpoints.events.clear();
        // player2 joins before player1, so the join result lists player2 first.
        VoiceSignaling.join("c1", "player2");
        VodkaUnity.Configure("game1", "1", "player1", new VodkaConfig(server, "game-key", "secret", "", "", 50, "", "eu", false));
        await("OnConfigResult");
        VodkaUnity.CheckAndJoinChannel("c1");
        assertEquals("{\"channelInfo\":{\"channelID\":\"c1\"},\"members\":[{\"memberID\":\"player2\"},{\"memberID\":\"player1\"}],\"resultCode\":0,\"message\":\"\"}",
                await("OnJoinResult"));
        VoiceSignaling.join("c1", "player3");
        // A join arrives as eventType 0 and, below, a leave as eventType 1.
        assertEquals("{\"channelID\":\"c1\",\"member\":{\"memberID\":\"player3\"},\"eventType\":0}", await("OnMemberChange"));
        VoiceSignaling.leave("c1", "player2");
        assertEquals("{\"channelID\":\"c1\",\"member\":{\"memberID\":\"player2\"},\"eventType\":1}", await("OnMemberChange"));
        VodkaUnity.LeaveChannel();
        assertEquals("\"c1\"", await("OnLeaveChannel"));
        // One join and leave sends the VodkaAuth event to the endpoints exactly once.
        assertEquals(1, VoiceEndpoints.events.stream().filter(e -> e.contains("\"event_type\":\"VodkaAuth\"")).count());
        // The wait lets the leave reach the signaling server before its member list is counted.
        idle(300);
        assertEquals(1, VoiceSignaling.start().channels.get("c1").size()); // player3 alone
    }

    @Test
    public void refusedLoginIsReported() throws Exception {
        // An empty app key is refused with HTTP 401, which arrives as result code 1001 with the
        // request error appended.
        configure("", "player1");
        String result = await("OnConfigResult");
        assertTrue(result, result.startsWith("{\"resultCode\":1001,\"message\":\"Init failed: Request failed: 401"));
    }

    @Test
    public void unreachableSignalingServerIsAChannelError() throws Exception {
        configure("game-key", "player1");
        await("OnConfigResult");
        // Stopping signaling after a successful configure leaves only the join to fail, which
        // comes back as OnChannelError 1002.
        VoiceSignaling.stop();
        VodkaUnity.CheckAndJoinChannel("c6");
        assertEquals("{\"resultCode\":1002,\"message\":\"Failed to connect to signaling server\"}", await("OnChannelError"));
    }

    @Test
    public void secondLoginOfTheAccountKicksTheFirstOff() throws Exception {
        join("c7", "player1");
        join("c7", "player1");
        assertEquals("{\"resultCode\":4001,\"message\":\"Account multi login\"}", await("OnKickoff"));
        VodkaUnity.LeaveChannel();
        await("OnLeaveChannel");
    }

    @Test
    public void muteAndUnmuteGoToTheServer() throws Exception {
        VoiceSignaling.Member me = join("c2", "player1");
        // The empty id is not forwarded: the server's muted set holds only player2.
        VodkaUnity.MuteOther(true, new String[]{"player2", ""});
        idle(300);
        assertEquals(java.util.Set.of("player2"), me.muted);
        VodkaUnity.MuteOther(false, new String[]{"player2"});
        idle(300);
        assertTrue(me.muted.isEmpty());
        VodkaUnity.LeaveChannel();
        await("OnLeaveChannel");
    }

    @Test
    public void receiversGoToTheServer() throws Exception {
        VoiceSignaling.Member me = join("c3", "player1");
        VodkaUnity.SetVoiceReceivers(false, new String[]{"player4"});
        idle(300);
        assertFalse(me.receiveAll);
        assertEquals(List.of("player4"), me.receivers);
        VodkaUnity.SetPlayVolume(0.5f);
        Object engine = VodkaSDK.webRTCEngineOf(VodkaSDK.getInstance());
        // The volume has no public getter, so the engine's private remoteAudioTrack and
        // AudioTrack's private volume method are read by reflection.
        java.lang.reflect.Field remoteTrack = engine.getClass().getDeclaredField("remoteAudioTrack");
        remoteTrack.setAccessible(true);
        java.lang.reflect.Method volume = org.webrtc.AudioTrack.class.getDeclaredMethod("volume");
        volume.setAccessible(true);
        assertEquals(0.5, (double) volume.invoke(remoteTrack.get(engine)), 0);
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        VodkaUnity.SpeakerControl(true);
        assertTrue(audio.isSpeakerphoneOn());
        VodkaUnity.LeaveChannel();
        await("OnLeaveChannel");
    }

    @Test
    public void microphoneOnRenegotiatesAndReportsSpeaking() throws Exception {
        VoiceSignaling.Member me = join("c4", "player1");
        assertFalse(me.microphoneOpen);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills 16-bit little-endian samples two bytes at a time, low byte 0 and high byte
                // 0x40 or 0xC0, so the samples alternate between 16384 and -16384.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = 0;
                    data[i + 1] = (byte) ((i / 2) % 2 == 0 ? 0x40 : 0xC0); // a loud square wave
                }
                return size;
            }
        });
        try {
            VodkaUnity.MicControl(true);
            idle(300);
            assertTrue(me.microphoneOpen);
            await("OnSpeakingStart");
            idle(300);
            assertTrue(me.speaking);
            VodkaUnity.MicControl(false);
            await("OnSpeakingStop");
            idle(300);
            assertFalse(me.microphoneOpen);
        } finally {
            // The source is cleared even when an assertion fails, so later tests read the default
            // audio input.
            ShadowAudioRecord.clearSource();
        }
        VodkaUnity.LeaveChannel();
        await("OnLeaveChannel");
    }

    @Test
    public void reconnectsAfterTheSignalingConnectionDrops() throws Exception {
        join("c5", "player1");
        VoiceSignaling.dropConnections();
        // After the drop the bridge announces the reconnect, joins again, then reports the
        // reconnect with retryCount 1.
        assertEquals("{\"resultCode\":0,\"message\":\"Start Reconnect\"}", await("OnStartReconnect"));
        assertTrue(await("OnJoinResult").contains("{\"memberID\":\"player1\"}"));
        assertTrue(await("OnReconnectResult").startsWith("{\"retryCount\":1,"));
        VodkaUnity.LeaveChannel();
        await("OnLeaveChannel");
    }

    @Test
    public void messagesAreEncryptedAndDecryptedBack() throws Exception {
        byte[] plain = "token-1234".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = AesCipher.encrypt(plain);
        // Ten plain bytes come back as 16, one AES block. ISO-8859-1 maps each byte to one
        // character, so the check sees the raw ciphertext.
        assertEquals(16, sealed.length);
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("token"));
        assertArrayEquals(plain, AesCipher.decrypt(sealed));
    }
}
