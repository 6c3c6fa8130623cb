/*
 * Looks up a web view under the container's lock and sends its user agent to Unity as
 * OnGetUserAgentString. When no view has that ID, it sends an empty string.
 */
package app.webview;

import android.webkit.WebView;

public final class GetUserAgentTask implements Runnable {
	public final WebViewContainer owner;

	public final int viewId;

	public GetUserAgentTask(WebViewContainer owner, int viewId) {
		this.owner = owner;
		this.viewId = viewId;
	}

	@Override
	public void run() {
		String userAgent = "";

		WebView webView;
		synchronized (owner) {
			webView = (WebView) owner.webViews.get(viewId);
		}

		if (webView != null) {
			userAgent = webView.getSettings().getUserAgentString();
		}
		owner.sendToUnity(viewId, "OnGetUserAgentString", userAgent);
	}
}
