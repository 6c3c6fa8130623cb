/*
 * Handles a reload intent by reading "web_view_id", finding the view in the activity's map and
 * reloading it. Errors are reported under "@_reload()". A missing id or an unknown view is
 * ignored, and null is returned on every path.
 */
package app.webview;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ReloadHandler extends IntentHandler {
  public final HandlerRegistry registry;

  public ReloadHandler(HandlerRegistry registry) {
    this.registry = registry;
    UnityWebViewActivity activity = registry.activity;
  }

  @Override
  public final Intent handleIntent(Intent intent) {
    UnityWebViewActivity.logIntent("execute intent", intent);
    int webViewId = intent.getIntExtra("web_view_id", -1);
    // An absent extra reads as -1 and is rejected here.
    if (webViewId < 0) {
      return null;
    }
    UnityWebViewActivity activity = this.registry.activity;
    WebView webview = (WebView)activity.webViews.get(webViewId);
    if (webview == null) {
      return null;
    }
    try {
      webview.reload();
    } catch (Throwable e) {
      activity.reportError(
        webViewId, "@_reload()", e
      );
    }
    return null;
  }
}
