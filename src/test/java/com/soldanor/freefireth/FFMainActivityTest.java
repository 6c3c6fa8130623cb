/*
 * Checks FFMainActivity's lifecycle hooks on an activity that Robolectric builds and resumes. The
 * activity registers itself with Unity and with FFAPI, and sends configuration changes to Unity
 * under FFMain. It also keeps a running total of paused time, which FFAPI reports.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FFMainActivityTest {
    private ActivityController<FFMainActivity> controller;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(FFMainActivity.class).setup();
        FFAPI.setUnitySendMessageGameObjectName("FFMain");
        UnityPlayer.messages.clear();
    }

    private String last() {
        shadowOf(Looper.getMainLooper()).idle();
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void itIsUnitysActivityAndFFAPIs() {
        assertSame(controller.get(), UnityPlayer.currentActivity);
        assertSame(controller.get(), FFAPI.MainActivity);
    }

    @Test
    public void aConfigurationChangeGoesToUnity() {
        // Copies the current configuration so that only screenWidthDp differs; the message carries
        // the configuration as JSON beginning with densityDpi.
        Configuration configuration = new Configuration(controller.get().getResources().getConfiguration());
        configuration.screenWidthDp = 800;
        controller.get().onConfigurationChanged(configuration);
        assertTrue(last().startsWith("FFMain|onMainActivityConfigurationChanged|{\"densityDpi\":"));
        assertTrue(last().contains("\"screenWidthDp\":800"));
    }

    @Test
    public void pausedTimeAddsUp() {
        controller.pause();
        // Advances the looper clock while paused so that some paused time can pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        long pausedWhilePaused = FFAPI.getMainActivityTotalPausedTime_MS();
        controller.resume();
        // Resuming must not lower the total, and the time since creation must cover all paused
        // time.
        assertTrue(FFAPI.getMainActivityTotalPausedTime_MS() >= pausedWhilePaused);
        assertTrue(FFAPI.getTimeSinceMainActivityCreate_MS() >= FFAPI.getMainActivityTotalPausedTime_MS());
    }
}
