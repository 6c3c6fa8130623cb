/*
 * Handles an intent that points a web view at a new address. It needs both the "web_view_id" and
 * "redirect_url" extras. The stored navigation state is reset to paused, with progress 0 and the
 * new address as its title, and then the page is loaded.
 */
package app.webview2;

import android.content.Intent;
import android.webkit.WebView;

import app.webview.model.NavigationState;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class RedirectIntentHandler extends IntentCommand {
	public final JsHandlerMap host;

	public RedirectIntentHandler(JsHandlerMap host) {
		this.host = host;
	}

	@Override public final Intent execute(Intent intent) {
		UnityWebViewActivity.logIntent("execute intent", intent);
		int id = intent.getIntExtra("web_view_id", -1);
		String url = intent.getStringExtra("redirect_url");
		if(id >= 0 && url != null) {
			UnityWebViewActivity activity = this.host.activity;
			WebView webView = (WebView)activity.webViews.get(id);
			if(webView != null) {
				try {
					NavigationState state = activity.getState(id);
					// With no stored state the load still goes ahead, and only the state update is
					// skipped.
					if(state != null) {
						state.paused = true;
						state.progress = 0.0;
						state.title = url;
						activity.updateWebViewState(id, state);
					}

					webView.loadUrl(url);
				} catch(Throwable thr) {
					// Errors from the state update or from loadUrl are reported under this view's
					// id rather than thrown.
					activity.reportError(id, "@_redirectTo()", thr);
				}
			}

		}
		return null;
	}
}
