/*
 * Handles a show intent by passing the "web_view_id" extra to the activity's static showWebView. A
 * missing or negative id is ignored, and null is returned on every path.
 */
package app.webview;

import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ShowHandler extends IntentHandler {
  public final HandlerRegistry registry;

  public ShowHandler(HandlerRegistry registry) {
    this.registry = registry;
    UnityWebViewActivity activity = registry.activity;
  }

  @Override
  public final Intent handleIntent(Intent intent) {
    UnityWebViewActivity.logIntent("execute intent", intent);
    int webViewId = intent.getIntExtra("web_view_id", -1);
    if (webViewId < 0) {
      return null;
    }
    // No view lookup happens here; the id is passed on as it is.
    UnityWebViewActivity.showWebView(
      this.registry.activity,
      webViewId
    );
    return null;
  }
}
