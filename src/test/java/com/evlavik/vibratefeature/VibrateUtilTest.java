/*
 * Registers a vibration pattern under an id on a Robolectric activity. Starting by that id
 * vibrates, while an unregistered id does nothing.
 */
package com.evlavik.vibratefeature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class VibrateUtilTest {
    @Test
    public void aRegisteredPatternPlaysByItsId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VibrateUtil.SetupPattern(activity, 7, new long[]{0, 120, 60, 120});
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));

        assertTrue(VibrateUtil.StartVibrate(7));
        assertTrue(vibrator.isVibrating());
        // The shadow records the pattern's total time: 0+120+60+120 = 300 ms.
        assertEquals(300, vibrator.getMilliseconds());
        // Id 8 was never registered, so StartVibrate returns false and nothing new plays.
        assertFalse(VibrateUtil.StartVibrate(8));
    }
}
