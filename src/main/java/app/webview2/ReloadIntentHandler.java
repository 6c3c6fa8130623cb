/*
 * Handles an intent that reloads one web view, picked by its "web_view_id" extra. Nothing happens
 * for a negative id or an unknown view, and reload errors are reported under the tag "@_reload()".
 */
package app.webview2;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ReloadIntentHandler extends IntentCommand {
	public final JsHandlerMap host;

	public ReloadIntentHandler(JsHandlerMap host) {
		this.host = host;
	}

	@Override public final Intent execute(Intent intent) {
		UnityWebViewActivity.logIntent("execute intent", intent);
		int id = intent.getIntExtra("web_view_id", -1);

		if(id >= 0) {
			UnityWebViewActivity activity = this.host.activity;
			WebView webView = (WebView)activity.webViews.get(id);
			if(webView != null) {
				try {
					webView.reload();
				} catch(Throwable thr) {
					activity.reportError(id, "@_reload()", thr);
				}
			}

		}
		return null;
	}
}
