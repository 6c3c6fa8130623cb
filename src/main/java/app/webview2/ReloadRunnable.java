package app.webview2;

import android.webkit.WebView;

/**
 * Runnable that reloads one web view held by a WebViewContainer. If the view is missing nothing
 * happens, and a reload failure is reported against its id.
 */
public final class ReloadRunnable implements Runnable {
	public final WebViewContainer container;
	public final int webViewId;

	public ReloadRunnable(WebViewContainer container, int webViewId) {
		this.container = container;
		this.webViewId = webViewId;
	}

	@Override public final void run() {
		WebViewContainer container = this.container;
		WebView webView;

		// Only the map lookup holds the container's monitor, and reload runs after the lock is
		// released.
		synchronized(container) {
			webView = (WebView)container.webViews.get(this.webViewId);
		}

		if(webView != null) {
			try {
				webView.reload();
			} catch(Throwable thr) {
				this.container.reportError(this.webViewId, "@reload()", thr);
			}
		}
	}
}
