/*
 * Runnable that points one web view in a WebViewContainer at a new address. It resets the view's
 * stored navigation state and then loads the address, and any error is reported to the container
 * against the view's id.
 */
package app.webview2;

import android.webkit.WebView;

import app.webview.model.NavigationState;

public final class RedirectRunnable implements Runnable {
	public final WebViewContainer container;
	public final int webViewId;
	public final String url;

	public RedirectRunnable(WebViewContainer container, int webViewId, String url) {
		this.container = container;
		this.webViewId = webViewId;
		this.url = url;
	}

	@Override public final void run() {
		WebViewContainer ui = this.container;
		WebView webView = ui.getWebView(this.webViewId);
		// A null address or an unknown id makes the run do nothing.
		if(webView != null && this.url != null) {
			try {
				NavigationState state = ui.getState(this.webViewId);
				if(state != null) {
					// The state fields and the map entry are changed together under the states
					// map's lock, so a reader taking that lock does not see a half-updated state.
					synchronized(this.container.states) {
						state.paused = true;
						state.progress = 0.0;
						state.title = this.url;
						this.container.states.put(this.webViewId, state);
					}
				}

				webView.loadUrl(this.url);
			} catch(Throwable thr) {
				this.container.reportError(this.webViewId, "@redirectTo()", thr);
			}
		}
	}
}
