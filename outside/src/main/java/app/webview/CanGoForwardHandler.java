/*
 * Reports whether one web view can go forward. The web_view_id extra selects it from the
 * activity's views, and the boolean goes back as a CanGoForwardResult intent from sendResult.
 */
package app.webview;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class CanGoForwardHandler extends IntentHandler {
	public final HandlerRegistry host;

	public CanGoForwardHandler(HandlerRegistry host) {
		this.host = host;
		UnityWebViewActivity activity = host.activity;
	}

	@Override
	public final Intent handleIntent(Intent intent) {
		UnityWebViewActivity.logIntent("execute intent", intent);
		int webViewID = intent.getIntExtra("web_view_id", -1);
		boolean canGoForward = false;
		// Negative IDs, including the -1 default for a missing extra, still get a reply, and it is
		// always false.
		if (webViewID >= 0) {
			WebView webView = (WebView) host.activity.views.get(webViewID);
			if (webView != null) {
				try {
					canGoForward = webView.canGoForward();
				} catch (Throwable err) {
					// The error is logged and false is reported instead of failing the call.
					host.activity.logError(webViewID, "@canGoForward()", err);
				}
			}
		}
		return host.activity.sendResult(webViewID, "CanGoForwardResult", String.valueOf(canGoForward));
	}
}
