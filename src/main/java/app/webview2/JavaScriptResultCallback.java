/*
 * Receives the result of a JavaScript evaluation and forwards it to Unity as OnJavaScriptResult.
 * The payload is a JSON-serialised JsResponse tagged with the callback name and request id given
 * at construction.
 */
package app.webview2;

import android.webkit.ValueCallback;

import app.webview.model.JsResponse;

import com.google.gson.Gson;

public final class JavaScriptResultCallback implements ValueCallback
{
    public final WebViewContainer controller;
    public final String callback;
    public final int webViewId;
    public final String requestId;

    public JavaScriptResultCallback(WebViewContainer holder, String callback, int webViewId, String requestId)
    {
        this.controller = holder;
        this.callback = callback;
        this.webViewId = webViewId;
        this.requestId = requestId;
    }

    @Override
    public final void onReceiveValue(Object value)
    {
        // The raw value is cast to String before anything else is done with it.
        String result = (String) value;
        try
        {
            // With a null or empty callback name, the result is dropped without any message.
            if (callback != null && callback.length() > 0)
            {
                controller.log(webViewId,"@evaluateJavascript.ValueCallback(): " + result);
                controller.log(webViewId,"@sendJavaScriptResultToUnity: " + result);
                Gson gson = controller.gson;
                JsResponse response = new JsResponse();
                response.value = result;
                response.callback = callback;
                response.id = requestId;
                controller.sendToUnity(webViewId,"OnJavaScriptResult",gson.toJson(response));
            }
        }
        catch (Throwable ex)
        {
            controller.logError(webViewId,"@evaluateJavascript.ValueCallback()",ex);
            // If logging, serialising or sending fails, the exception message is reported through
            // sendResult instead, with the same callback name and request id.
            controller.sendResult(webViewId, ex.getMessage(), callback, requestId);
        }
    }
}
