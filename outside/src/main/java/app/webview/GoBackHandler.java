/*
 * Steps one web view back in its history, chosen by the web_view_id extra. It returns null,
 * because no result intent is produced.
 */
package app.webview;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class GoBackHandler extends IntentHandler {
	public final HandlerRegistry host;

	public GoBackHandler(HandlerRegistry host) {
		this.host = host;
		UnityWebViewActivity activity = host.activity;
	}

	@Override
	public final Intent handleIntent(Intent intent) {
		UnityWebViewActivity.logIntent("execute intent", intent);
		int webViewID = intent.getIntExtra("web_view_id", -1);
		// A missing ID (-1) or an unknown view does nothing, and failures from goBack are only
		// logged.
		if (webViewID >= 0) {
			WebView webView = (WebView) host.activity.views.get(webViewID);
			if (webView != null) {
				try {
					webView.goBack();
				} catch (Throwable err) {
					host.activity.logError(webViewID, "@goBackward()", err);
				}
			}
		}
		return null;
	}
}
