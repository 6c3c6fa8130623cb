/*
 * Receives the result of an evaluateJavascript call and reports it back to the activity as an
 * "OnJavaScriptResult" message intent. The message carries the JSON form of a JsResponse for the
 * web view that issued the request. The request's callback and id are copied into the response so
 * the receiver can match it to its request. On success the value is sent only when a callback name
 * was given. If building or sending that message throws, an error response is sent instead.
 */
package app.webview2;

import android.webkit.ValueCallback;

import app.webview.model.JsRequest;
import app.webview.model.JsResponse;
import app.webview.model.NavigationState;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class JavascriptResultCallback implements ValueCallback {

    public final UnityWebViewActivity activity;
    public final JsRequest callback;

    public JavascriptResultCallback(UnityWebViewActivity activity, JsRequest callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onReceiveValue(Object result) {
        // The cast happens before the try block, so it is not covered by the error handling below.
        final String value = (String) result;
        final UnityWebViewActivity webViewActivity = activity;
        final JsRequest request = callback;
        try {
            // Only report back when the caller asked for a result.
            final String callbackName = request.callback;
            // A null or empty callback name means the request wants no reply, so nothing is logged
            // or sent.
            if (callbackName != null && callbackName.length() > 0) {
                webViewActivity.logDebug(request.webViewId, "@evaluateJavascript.ValueCallback(): " + value);
                final JsResponse response = new JsResponse();
                response.value = value;
                response.callback = request.callback;
                response.id = request.id;
                webViewActivity.sendIntent(
                    webViewActivity.createMessageIntent(
                        request.webViewId,
                        "OnJavaScriptResult",
                        webViewActivity.gson.toJson(response)
                    )
                );
            }

        } catch (final Throwable t) {
            // Here the response carries the throwable's message in error and leaves value unset.
            // The error is logged only when the web view's navigation state exists and is marked
            // secure.
            final int webViewId = request.webViewId;
            final NavigationState navigationState = webViewActivity.getState(webViewId);
            if (navigationState != null && navigationState.secure) {
                webViewActivity.logError(webViewId, "@evaluateJavascript.ValueCallback()", t);
            }

            final JsResponse response = new JsResponse();
            response.error = t.getMessage();
            response.callback = request.callback;
            response.id = request.id;
            // An exception thrown while sending this fallback message is not caught and leaves
            // onReceiveValue.
            webViewActivity.sendIntent(
                webViewActivity.createMessageIntent(
                    request.webViewId,
                    "OnJavaScriptResult",
                    webViewActivity.gson.toJson(response)
                )
            );
        }
    }
}
