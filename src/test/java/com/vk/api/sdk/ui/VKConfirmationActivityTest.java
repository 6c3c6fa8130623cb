/*
 * Checks the confirmation screen that VKConfirmationActivity.Companion.show starts: OK confirms,
 * cancel refuses, and either way the screen finishes. shown starts the screen from a plain host
 * activity and builds it from the very intent show issued, so the message travels as it would in
 * the app. The companion's confirmed flag is read after the main looper runs.
 */
package com.vk.api.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VKConfirmationActivityTest {
    private Activity shown(String message) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VKConfirmationActivity.Companion.show(host, message);
        Intent started = shadowOf(host).getNextStartedActivity();
        // Fails at once if show started anything other than the confirmation screen.
        assertEquals(VKConfirmationActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(VKConfirmationActivity.class, started).setup().get();
    }

    @Test
    public void okConfirmsAndEndsTheScreen() {
        Activity screen = shown("Allow the app to post?");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Allow the app to post?", shadowOf(dialog).getMessage().toString());
        assertEquals("Confirm", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VKConfirmationActivity.Companion.isConfirmed());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelRefuses() {
        // The flag is set true first, so the false read below comes from the cancel and not from a
        // leftover value.
        VKConfirmationActivity.Companion.set(true);
        Activity screen = shown("Allow?");
        ShadowAlertDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VKConfirmationActivity.Companion.isConfirmed());
        assertTrue(screen.isFinishing());
    }
}
