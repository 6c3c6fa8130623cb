/*
 * Applies a stored user agent string to one web view, fetched from the container under its lock.
 * Nothing happens if the view or its settings are missing.
 */
package app.webview;

import android.webkit.WebView;

public final class SetUserAgentTask implements Runnable {
	public final WebViewContainer owner;

	public final int viewId;

	public final String userAgent;

	public SetUserAgentTask(WebViewContainer owner, int viewId, String userAgent) {
		this.owner = owner;
		this.viewId = viewId;
		this.userAgent = userAgent;
	}

	@Override
	public void run() {
		WebView webView;
		synchronized (owner) {
			webView = (WebView) owner.webViews.get(viewId);
		}

		if (webView != null && webView.getSettings() != null) {
			webView.getSettings().setUserAgentString(userAgent);
		}
	}
}
