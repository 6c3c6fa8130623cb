/*
 * Drives the mouse bridge end to end. HostDevice.mouse feeds a motion event with position, button
 * mask and scroll to the activity, and registerGenericMotionEventListener lets AndroidMouse take
 * it. Each onUnityFrame turns what arrived since the last frame into the values the getters read.
 * Button edges and deltas hold for one frame only, so every check must follow the frame call it
 * depends on.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class AndroidMouseTest {
    @Test
    public void eachFrameTakesPositionButtonsAndScrollWithTheirDeltas() throws Exception {
        Activity activity = UnityHost.launch();
        AndroidMouse.registerGenericMotionEventListener();
        HostDevice.mouse(activity, 100, 50, 0, 0, 0);
        // The first frame sets the baseline at (100, 50), so the next frame gives deltas of 130 -
        // 100 = 30 and 45 - 50 = -5.
        AndroidMouse.onUnityFrame();
        HostDevice.mouse(activity, 130, 45, MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_TERTIARY, 0, 1);
        AndroidMouse.onUnityFrame();
        assertEquals(130f, AndroidMouse.getMouseX(), 0f);
        assertEquals(30f, AndroidMouse.getMouseDeltaX(), 0f);
        assertEquals(-5f, AndroidMouse.getMouseDeltaY(), 0f);
        // Primary and tertiary are in the mask for this frame; secondary is not.
        assertTrue(AndroidMouse.justPressedButton(AndroidMouse.PRIMARY_BUTTON));
        assertTrue(AndroidMouse.isPressingButton(AndroidMouse.TERTIARY_BUTTON));
        assertFalse(AndroidMouse.isPressingButton(AndroidMouse.SECONDARY_BUTTON));
        assertEquals(1f, AndroidMouse.getScrollVertical(), 0f);
        assertEquals(1f, AndroidMouse.getDeltaScrollVertical(), 0f);

        // The scroll delta is against the last frame's scroll: 1 then 3 gives 2, then 3 again gives 0.
        HostDevice.mouse(activity, 130, 45, MotionEvent.BUTTON_PRIMARY, 0, 3);
        AndroidMouse.onUnityFrame();
        assertEquals(2f, AndroidMouse.getDeltaScrollVertical(), 0f);
        // Primary is still held, so it is no longer a fresh press, while tertiary has left the
        // mask and counts as just released.
        assertFalse(AndroidMouse.justPressedButton(AndroidMouse.PRIMARY_BUTTON));
        assertTrue(AndroidMouse.justReleasedButton(AndroidMouse.TERTIARY_BUTTON));
        HostDevice.mouse(activity, 130, 45, 0, 0, 3);
        AndroidMouse.onUnityFrame();
        assertEquals(0f, AndroidMouse.getDeltaScrollVertical(), 0f);
        assertEquals(0f, AndroidMouse.getMouseDeltaX(), 0f);
        assertTrue(AndroidMouse.justReleasedButton(AndroidMouse.PRIMARY_BUTTON));

        // A frame without events: no motion, edges cleared, the last scroll kept.
        AndroidMouse.onUnityFrame();
        assertFalse(AndroidMouse.justReleasedButton(AndroidMouse.PRIMARY_BUTTON));
        assertEquals(3f, AndroidMouse.getScrollVertical(), 0f);

        AndroidMouse.unregisterGenericMotionEventListener();
        // After unregistering, the event is no longer taken, so mouse returns false.
        assertFalse(HostDevice.mouse(activity, 10, 10, 0, 0, 0));
    }
}
