/*
 * Drives SpeechRecognition through Robolectric's speech recognizer shadow inside a launched Unity
 * host, and checks what reaches the game by reading UnityPlayer.messages as object|method|payload
 * strings. Each test clears the messages, names the receiving object, starts a session, and runs
 * the main looper before looking the recognizer up. It then fires callbacks on the latest shadow
 * and stops the session. Settings a test changed are set back at its end.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import host.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionTest {
    /**
     * The shadow of the recognizer created last; after a restart this is the new one, which is how
     * the tests tell the old session from the new.
     */
    private static ShadowSpeechRecognizer latest() {
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void aSessionReportsPartialAndFinalResultsAndErrors() {
        UnityHost.launch();
        UnityPlayer.messages.clear();
        SpeechRecognition.setUnitySendMessageGameObjectName("Speech");
        SpeechRecognition.reportPartialResults(true);
        SpeechRecognition.setLocale("de_DE");
        assertTrue(SpeechRecognition.startRecordingAndRecognizing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SpeechRecognition.isRecordingAndRecognizing());
        ShadowSpeechRecognizer recognizer = latest();
        // The locale set before starting reaches the recognizer as the language extra of its
        // intent.
        assertEquals("de_DE", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        recognizer.triggerOnPartialResults(HostDevice.heard(new String[]{"guten"}));
        recognizer.triggerOnResults(HostDevice.heard(new String[]{"guten Tag", "gute Tage"}));
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // Partial and final results arrive as JSON arrays of the alternatives in the order heard;
        // the error is sent as its numeric code, 7 for ERROR_NO_MATCH.
        assertEquals("[Speech|OnPartialResults|{\"Results\":[\"guten\"]}, Speech|OnResults|{\"Results\":[\"guten Tag\",\"gute Tage\"]},"
                + " Speech|OnError|7]", UnityPlayer.messages.toString());

        // An error registered for restart starts a new recognizer; the old one's later calls are dropped.
        assertTrue(SpeechRecognition.setRestartOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, true));
        // Registering the same error again returns false: the call reports true only when it
        // changes the setting.
        assertFalse(SpeechRecognition.setRestartOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, true));
        recognizer.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        // These results come from the recognizer that was just told to restart, after its error,
        // so they must not reach the game.
        recognizer.triggerOnResults(HostDevice.heard(new String[]{"late"}));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recognizer.isDestroyed());
        assertNotSame(recognizer, latest());
        // The last message is still the timeout's code 6, so the late results were dropped rather
        // than sent.
        assertEquals("Speech|OnError|6", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));

        assertTrue(SpeechRecognition.stopRecordingAndRecognizing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SpeechRecognition.isRecordingAndRecognizing());
        // Undoes the restart setting and the locale set above before the next test.
        SpeechRecognition.setRestartOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, false);
        SpeechRecognition.setLocale(null);
    }

    @Test
    public void withAutoRestartTheFinalResultsReachUnityBeforeTheNextSession() {
        UnityHost.launch();
        UnityPlayer.messages.clear();
        SpeechRecognition.setUnitySendMessageGameObjectName("Speech");
        SpeechRecognition.setAutoRestart(true);
        assertTrue(SpeechRecognition.startRecordingAndRecognizing());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSpeechRecognizer recognizer = latest();

        // End of speech reaches the game as OnSpeechStopped with an empty payload.
        recognizer.triggerOnEndOfSpeech();
        recognizer.triggerOnResults(HostDevice.heard(new String[]{"hallo"}));
        shadowOf(Looper.getMainLooper()).idle();
        // Only end of speech and the results are listed, though a new recognizer has already
        // replaced the old one, so the final results went out before the next session.
        assertEquals("[Speech|OnSpeechStopped|, Speech|OnResults|{\"Results\":[\"hallo\"]}]", UnityPlayer.messages.toString());
        assertNotSame(recognizer, latest());
        assertTrue(SpeechRecognition.isRecordingAndRecognizing());

        // Auto restart is turned off before stopping, so it does not carry into later tests.
        SpeechRecognition.setAutoRestart(false);
        assertTrue(SpeechRecognition.stopRecordingAndRecognizing());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
