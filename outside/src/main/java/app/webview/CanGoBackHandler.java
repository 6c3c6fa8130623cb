/*
 * Answers a can-go-back query for one web view. The web_view_id extra picks the view from the
 * activity's views, and the answer goes back as a CanGoBackwardResult intent built by sendResult.
 */
package app.webview;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class CanGoBackHandler extends IntentHandler {
	public final HandlerRegistry host;

	public CanGoBackHandler(HandlerRegistry host) {
		this.host = host;
		UnityWebViewActivity activity = host.activity;
	}

	@Override
	public final Intent handleIntent(Intent intent) {
		UnityWebViewActivity.logIntent("execute intent", intent);
		// A missing extra gives -1, which skips the lookup, so the reply is false.
		int webViewID = intent.getIntExtra("web_view_id", -1);
		boolean canGoBackward = false;

		if (webViewID >= 0) {
			WebView webView = (WebView) host.activity.views.get(webViewID);
			if (webView != null) {

				try {
					canGoBackward = webView.canGoBack();
				} catch (Throwable err) {
					// The failure is logged, and the reply stays false instead of the error
					// propagating.
					host.activity.logError(webViewID, "@canGoBackward()", err);
				}
			}
		}

		return host.activity.sendResult(webViewID, "CanGoBackwardResult", String.valueOf(canGoBackward));
	}
}
