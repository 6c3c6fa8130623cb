/*
 * Receives the result of a JavaScript evaluation. When the originating request named a callback,
 * it sends Unity an "OnJavaScriptResult" message whose JSON holds the value, the callback name and
 * the request id. If anything on that path throws, the error text is sent in the same message
 * shape instead. Before that, the error is reported if the view's state has logErrors set.
 */
package app.webview;

import android.webkit.ValueCallback;

import com.ixtefen.unity.webview.UnityWebViewActivity;

import model.FileChooserRequest;
import model.JsResult;
import model.WebViewState;

public final class JavascriptResultCallback implements ValueCallback {
  public final UnityWebViewActivity activity;
  public final FileChooserRequest message;

  public JavascriptResultCallback(UnityWebViewActivity activity, FileChooserRequest message) {
    this.activity = activity;
    this.message = message;
  }


  @Override
  public final void onReceiveValue(Object result) {
    // The cast sits outside the try block, so a failure here propagates to the caller rather than
    // producing an error result.
    String value = (String)result;

    try {
      String callback = this.message.callback;
      // the result is only forwarded when a callback was requested
      if (callback != null && callback.length() > 0) {
        int webViewId = this.message.webViewId;
        // compute a message for the log
        String logMessage = "@evaluateJavascript.ValueCallback(): " + value;
        boolean verbose = UnityWebViewActivity.verbose;
        this.activity.logMessage(webViewId, logMessage);
        // package javascript invocation callback result
        JsResult jsResult = new JsResult();
        jsResult.value = value;
        jsResult.callback = this.message.callback;
        jsResult.id = this.message.id;
        // marshal the callback result and forward it to unity
        this.activity.sendToUnity(
          this.activity.formatMessage(
            this.message.webViewId,
            "OnJavaScriptResult",
            this.activity.gson.toJson(jsResult)
          )
        );
        return;
      }
    } catch (Throwable e) {
      int webViewId = this.message.webViewId;
      boolean verbose = UnityWebViewActivity.verbose;
      WebViewState state = this.activity.getState(webViewId);
      // Reporting is skipped when no state exists for the id or when logging is off, but the error
      // result below is still sent in both cases.
      if (state != null && state.logErrors) {
        // register the error in the logs
        this.activity.reportError(
          webViewId,
          "@evaluateJavascript.ValueCallback()",
          e
        );
      }
      String errorMessage = e.getMessage();
      // package the error as the javascript invocation result
      JsResult jsResult = new JsResult();
      // Only the error field is filled, and value stays unset, so the receiver can tell a failure
      // apart from a result.
      jsResult.error = errorMessage;
      jsResult.callback = this.message.callback;
      jsResult.id = this.message.id;
      this.activity.sendToUnity(
        this.activity.formatMessage(
          this.message.webViewId,
          "OnJavaScriptResult",
          this.activity.gson.toJson(jsResult)
        )
      );
    }
  }
}
