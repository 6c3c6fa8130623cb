/*
 * Handles an intent that asks for a web view to be shown. It reads the "web_view_id" extra and,
 * when that id is not negative, shows that view on the host activity.
 */
package app.webview2;

import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ClearIntentHandler extends IntentCommand {
	public final JsHandlerMap host;

	public ClearIntentHandler(JsHandlerMap host) {
		this.host = host;
	}

	@Override public final Intent execute(Intent intent) {
		UnityWebViewActivity.logIntent("execute intent", intent);
		int id = intent.getIntExtra("web_view_id", -1);
		if(id >= 0) {
			UnityWebViewActivity.showWebView(this.host.activity, id);
		}
		// Returning null means no reply intent is produced.
		return null;
	}
}
