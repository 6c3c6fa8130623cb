package app.webview2;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ReadyRunnable implements Runnable {
	public final UnityWebViewActivity activity;

	public ReadyRunnable(UnityWebViewActivity activity) {
		this.activity = activity;
	}

	/**
	 * Each run repeats the same three calls in this order; nothing prevents repeated runs.
	 */
	@Override public final void run() {
		this.activity.f = true;
		UnityWebViewActivity activity = this.activity;
		activity.k(activity.e("ready"));
		this.activity.p(null);
	}
}
