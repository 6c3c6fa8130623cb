/*
 * Marks the host UnityWebViewActivity as ready, announces that with a "ready" intent and then
 * handles its launch intent.
 */
package app.webview2;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ReadyRunnable implements Runnable {
	public final UnityWebViewActivity activity;

	public ReadyRunnable(UnityWebViewActivity activity) {
		this.activity = activity;
	}

	@Override public final void run() {
		// The flag is set before the announcement so that code reacting to "ready" already sees
		// it.
		this.activity.ready = true;
		UnityWebViewActivity activity = this.activity;
		activity.sendIntent(activity.createIntent("ready"));
		this.activity.handleLaunchIntent(null);
	}
}
