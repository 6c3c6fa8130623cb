/*
 * Closes one web view through UnityWebViewActivity.closeWebView, selected by the web_view_id
 * extra. It never returns a reply intent.
 */
package app.webview;

import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class WebViewFinishHandler extends IntentHandler {
	public final HandlerRegistry host;

	public WebViewFinishHandler(HandlerRegistry host) {
		this.host = host;
		UnityWebViewActivity activity = host.activity;
	}

	@Override
	public final Intent handleIntent(Intent intent) {
		UnityWebViewActivity.logIntent("execute intent", intent);
		int webViewID = intent.getIntExtra("web_view_id", -1);
		// A missing extra yields -1, and the request is ignored.
		if (webViewID < 0) {
			return null;
		}

		UnityWebViewActivity.closeWebView(host.activity, webViewID);
		return null;
	}
}
