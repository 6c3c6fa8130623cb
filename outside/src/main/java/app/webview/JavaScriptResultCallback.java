/*
 * Receives the value of an evaluated script. When a callback ID was given, it sends the value to
 * Unity via OnJavaScriptResult as a JSON JsResult tagged with that callback and id.
 */
package app.webview;

import android.webkit.ValueCallback;

import com.google.gson.Gson;

import app.model.JsResult;

public final class JavaScriptResultCallback implements ValueCallback {
	public final WebViewContainer owner;

	public final String callbackId;

	public final int viewId;

	public final String id;

	public JavaScriptResultCallback(WebViewContainer owner, String callbackId, int viewId, String id) {
		this.owner = owner;
		this.callbackId = callbackId;
		this.viewId = viewId;
		this.id = id;
	}

	@Override
	public void onReceiveValue(Object value) {
		String content = (String) value;
		try {
			// With a null or empty callback ID, the value is dropped without logging or sending.
			if (callbackId != null && callbackId.length() > 0) {
				owner.logDebug(viewId, "@evaluateJavascript.ValueCallback(): " + content);
				owner.logDebug(viewId, "@sendJavaScriptResultToUnity: " + content);
				Gson gson = owner.gson;
				JsResult result = new JsResult();
				result.value = content;
				result.callback = callbackId;
				result.id = id;
				owner.sendToUnity(viewId, "OnJavaScriptResult", gson.toJson(result));
			}
		} catch (Throwable err) {
			// On failure, the error is logged and reported through sendJsError with the same
			// callback and id, so a reply still goes out.
			owner.logError(viewId, "@evaluateJavascript.ValueCallback()", err);
			owner.sendJsError(viewId, err.getMessage(), callbackId, id);
		}
	}
}
