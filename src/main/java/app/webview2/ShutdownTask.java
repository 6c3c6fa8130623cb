package app.webview2;

import com.ixtefen.unity.webview.UnityWebViewActivity;

/**
 * Runs the activity's shutdown unless the activity is already marked stopped, so a shutdown posted
 * after a stop does nothing.
 */
public final class ShutdownTask implements Runnable
{
    public final UnityWebViewActivity activity;

    public ShutdownTask(final UnityWebViewActivity a_activity) {
        this.activity = a_activity;
    }

    @Override
    public final void run() {
        if (this.activity.stopped) {
            return;
        }
        this.activity.shutdown();
    }
}
