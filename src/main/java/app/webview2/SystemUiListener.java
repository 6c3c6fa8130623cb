/*
 * Watches system UI visibility on the activity's window and, when a change leaves the fullscreen
 * bit clear, applies the activity's stored systemUiFlags to the decor view again.
 */
package app.webview2;

import android.view.View;
import android.view.Window;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener
{
    public final UnityWebViewActivity activity;

    public SystemUiListener(final UnityWebViewActivity a_activity) {
        this.activity = a_activity;
    }

    @Override
    public final void onSystemUiVisibilityChange(final int a_changed) {
        // Re-apply the activity's flags once the fullscreen flag has been cleared
        if ((a_changed & 4) == 0) {
            // Bit 4 is View.SYSTEM_UI_FLAG_FULLSCREEN; the stored flags are static on the activity
            // class.
            Window window = this.activity.getWindow();
            window.getDecorView().setSystemUiVisibility(UnityWebViewActivity.systemUiFlags);
        }
    }
}
