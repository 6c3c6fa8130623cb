/*
 * Unpacks a FileChooserRequest parcel from the javascript_invoke extra and passes it to
 * UnityWebViewActivity.invokeJavaScript, returning whatever intent that produces.
 */
package app.webview;

import android.content.Intent;

import app.model.FileChooserRequest;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class JavaScriptInvokeHandler extends IntentHandler {
	public final HandlerRegistry host;

	public JavaScriptInvokeHandler(HandlerRegistry host) {
		this.host = host;
		UnityWebViewActivity activity = host.activity;
	}

	@Override
	public final Intent handleIntent(Intent intent) {
		// The class loader is set before the extras are touched so the custom parcel can be
		// unpacked.
		intent.setExtrasClassLoader(FileChooserRequest.class.getClassLoader());
		UnityWebViewActivity.logIntent("execute intent", intent);

		FileChooserRequest request = intent.getParcelableExtra("javascript_invoke");
		// Without the parcel there is nothing to run, so null is returned.
		if (request == null) {
			return null;
		}

		return UnityWebViewActivity.invokeJavaScript(host.activity, request);
	}
}
