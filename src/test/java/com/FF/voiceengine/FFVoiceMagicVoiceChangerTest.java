/*
 * Runs FFVoiceMagicVoiceChanger end to end on one frame of PCM. After init and setUserInfo, a new
 * changer starts, the samples put in come back unchanged, and one volume report reaches the Unity
 * status callback. The callbacks are static fields on IFFVoiceStatusCallback, so tearDown clears
 * both to keep tests independent.
 */
package com.FF.voiceengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FFVoiceMagicVoiceChangerTest {
    @After
    public void tearDown() {
        IFFVoiceStatusCallback.mCallbackVoiceStatus = null;
        IFFVoiceStatusCallback.mCallbackVoiceStatusForUntiy = null;
    }

    @Test
    public void audioPassesThroughAndItsVolumeIsReported() {
        List<String> reports = new ArrayList<>();
        // Each report joins device, channel and volume level into one string, so a single
        // comparison checks all three.
        IFFVoiceStatusCallback.mCallbackVoiceStatusForUntiy = new FFVoiceCallBackInterfaceVoiceStatusForUnity() {
            @Override public void onVoiceStatus(String deviceID, String channelID, FFVoiceStatusDataForUnity status) {
                reports.add(deviceID + "/" + channelID + " " + status.volumeLevel);
            }
            @Override public void onFarendHighVoice(String deviceID, String channelID, int type) { }
            @Override public void onSelfLowVoice(String channelID, int type) { }
            @Override public void onHighVoiceComplain(String deviceID, String channelID) { }
        };
        assertTrue(FFVoiceMagicVoiceChanger.getMagicVoiceSupported());
        FFVoiceMagicVoiceChanger.init(RuntimeEnvironment.getApplication());
        assertEquals(0, FFVoiceMagicVoiceChanger.setUserInfo("device-1", "channel-1", "user", "name", "token"));
        FFVoiceMagicVoiceChanger changer = new FFVoiceMagicVoiceChanger();
        assertEquals(FFVoiceMagicVoiceChanger.FFRTC_MAGICVOICE_STATE_INITED, changer.getState());
        assertEquals(0, changer.start());
        assertEquals(FFVoiceMagicVoiceChanger.FFRTC_MAGICVOICE_STATE_STARTED, changer.getState());

        // 320 bytes of 16-bit little-endian samples make 160 samples. Only the high byte of each
        // is set, so every sample is 0x4000.
        byte[] pcm = new byte[320];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i + 1] = 0x40; // 16384 of 32767
        }
        assertEquals(0, changer.putSamples(pcm, pcm.length, 16000));
        // numSamples counts 16-bit samples, which is half the bytes put.
        assertEquals(160, changer.numSamples());
        byte[] out = new byte[pcm.length];
        assertEquals(pcm.length, changer.getSamples(out, out.length));
        // The output matches the input byte for byte, so this audio passes through the changer
        // unchanged.
        assertArrayEquals(pcm, out);
        // A steady half-scale signal is reported as level 50, and one frame produces exactly one
        // report.
        assertEquals(List.of("device-1/channel-1 50"), reports);
    }
}
