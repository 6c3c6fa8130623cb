/*
 * Checks that the captcha fragment shows a CaptchaDialog pinned to the bottom of the window. Both
 * a Retry click in the fragment and dismissing the dialog finish the host activity.
 */
package com.vk.id.captcha.web.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptchaScreensTest {
    @Test
    public void fragmentShowsAtTheBottomAndRetryEndsTheActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CaptchaFragment fragment = new CaptchaFragment();
        fragment.show(activity.getFragmentManager(), "captcha");
        // Runs the show transaction now, so the dialog and its view exist for the checks below.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(fragment.getDialog() instanceof CaptchaDialog);
        assertTrue(fragment.getDialog().isShowing());
        assertEquals(Gravity.BOTTOM, fragment.getDialog().getWindow().getAttributes().gravity);
        Button retry = fragment.getView().findViewById(2131296689);
        assertEquals("Retry", retry.getText().toString());
        // The activity is not finishing before the click, so the finish below comes from Retry.
        assertFalse(activity.isFinishing());
        retry.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingTheDialogEndsTheActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CaptchaDialog dialog = new CaptchaDialog(activity);
        dialog.show();
        // A dismiss alone, with no button pressed, finishes the activity that owns the dialog.
        dialog.dismiss();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
