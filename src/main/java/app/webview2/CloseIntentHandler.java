/*
 * Handles an intent that asks for one web view to be closed, keyed by its "web_view_id" extra. The
 * view's state is dropped first, and then the view is taken out of the activity's map, detached
 * from its FrameLayout parent and destroyed.
 */
package app.webview2;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class CloseIntentHandler extends IntentCommand {
	public final JsHandlerMap host;

	public CloseIntentHandler(JsHandlerMap host) {
		this.host = host;
	}

	@Override public final Intent execute(Intent intent) {
		UnityWebViewActivity.logIntent("execute intent", intent);
		int id = intent.getIntExtra("web_view_id", -1);

		if(id >= 0) {
			UnityWebViewActivity activity = this.host.activity;

			// Passing null drops the state, and this happens before the view lookup, so the state
			// goes even when no view exists for the id.
			activity.updateWebViewState(id, null);
			WebView webView = (WebView)activity.webViews.get(id);
			if(webView != null) {
				try {
					// The map entry is removed before the view is detached, so if removeView or
					// destroy throws, the entry is already gone and the error is only reported.
					activity.webViews.remove(Integer.valueOf(id));

					FrameLayout layout = (FrameLayout)webView.getParent();
					layout.removeView(webView);
					webView.destroy();
				} catch(Throwable e) {
					activity.reportError(id, "@_close()", e);
				}
			}

		}
		return null;
	}
}
