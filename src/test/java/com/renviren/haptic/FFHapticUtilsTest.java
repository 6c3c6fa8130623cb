/*
 * Checks the haptics wrapper under Robolectric against the shadow vibrator. setUp initializes the
 * instance from getInstance with the application context and keeps the vibrator's shadow. Each
 * test then drives the wrapper, or the engine's static parser, and reads back what reached the
 * vibrator. tearDown quits the instance after every test. Patterns are JSON with Metadata and a
 * Pattern list of continuous or transient events.
 */
package com.renviren.haptic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.renviren.haptic.base.HapticEngine;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FFHapticUtilsTest {
    /**
     * A 120 ms continuous event at time 0 is followed by a transient at 200 ms, so the silent gap
     * between them is 200 - 120 = 80 ms.
     */
    private static final String PATTERN = "{\"Metadata\":{\"Version\":1},\"Pattern\":["
            + "{\"Event\":{\"Type\":\"continuous\",\"RelativeTime\":0,\"Duration\":120,\"Parameters\":{\"Intensity\":80,\"Frequency\":50}}},"
            + "{\"Event\":{\"Type\":\"transient\",\"RelativeTime\":200,\"Parameters\":{\"Intensity\":100,\"Frequency\":40}}}]}";

    private FFHapticUtils haptics;
    private ShadowVibrator vibrator;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        haptics = FFHapticUtils.getInstance().init(context);
        vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
    }

    @After
    public void tearDown() {
        haptics.quit();
    }

    @Test
    public void withoutTheVendorEffectsThePrebakedEffectFallsBackToAPulse() {
        // The test device has no vendor effects, so the wrapper is in non-FF mode and prebaked
        // effect 3 at strength 40 is expected as a plain 65 ms pulse.
        assertTrue(haptics.isNonFFMode());
        haptics.playExtPreBaked(3, 40);
        assertTrue(vibrator.isVibrating());
        assertEquals(65, vibrator.getMilliseconds());
    }

    @Test
    public void aPatternPlaysOnTheVibratorFromTheLoopThread() throws InterruptedException {
        haptics.playPattern(PATTERN, 1, 255);
        // Playback starts on another thread, so this polls up to 200 times 10 ms, two seconds in
        // all, until a pattern appears.
        for (int i = 0; i < 200 && vibrator.getPattern() == null; i++) {
            Thread.sleep(10);
        }
        assertArrayEquals(new long[]{120, 80, 45}, vibrator.getPattern());
    }

    @Test
    public void patternListsStartEachPatternAtItsAbsoluteTime() throws JSONException {
        // Each event comes back as {time, duration, intensity, frequency}, where time =
        // AbsoluteTime + RelativeTime, and the list is ordered by time: 0 + 30 = 30 comes before
        // 500 + 10 = 510.
        List<int[]> events = HapticEngine.events("{\"Metadata\":{\"Version\":2},\"PatternList\":["
                + "{\"AbsoluteTime\":500,\"Pattern\":[{\"Event\":{\"Type\":\"continuous\",\"RelativeTime\":10,\"Duration\":50,\"Parameters\":{\"Intensity\":20,\"Frequency\":0}}}]},"
                + "{\"AbsoluteTime\":0,\"Pattern\":[{\"Event\":{\"Type\":\"transient\",\"RelativeTime\":30,\"Parameters\":{\"Intensity\":60,\"Frequency\":100}}}]}]}");
        assertEquals(2, events.size());
        assertArrayEquals(new int[]{30, 15, 60, 100}, events.get(0));
        assertArrayEquals(new int[]{510, 50, 20, 0}, events.get(1));
    }

    @Test
    public void aWrongPatternPlaysNothing() {
        // The only event object is empty, so the call is expected to return 0 and leave the
        // vibrator without a pattern.
        assertEquals(0, HapticEngine.a(RuntimeEnvironment.getApplication()).b("{\"Pattern\":[{}]}", 1, 0, 255, 0));
        assertEquals(null, vibrator.getPattern());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aStrengthOutOfRangeIsRefused() {
        // Strength 40 plays but 101 throws, so the accepted range ends at or below 100.
        haptics.playExtPreBaked(3, 101);
    }
}
