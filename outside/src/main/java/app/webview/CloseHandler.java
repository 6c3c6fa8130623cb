/*
 * Handles a close intent by reading the "web_view_id" extra and clearing the stored state for that
 * id. If a view is registered, it is removed from the activity's map, detached from its parent and
 * destroyed. Failures during teardown are reported under "@_close()", and the handler returns null
 * on every path.
 */
package app.webview;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class CloseHandler extends IntentHandler {
  public final HandlerRegistry registry;

  public CloseHandler(HandlerRegistry registry) {
    this.registry = registry;
    UnityWebViewActivity activity = registry.activity;
  }

  @Override
  public final Intent handleIntent(Intent intent) {
    UnityWebViewActivity.logIntent("execute intent", intent);
    // A missing extra yields -1, which the check below treats as no request.
    int webViewId = intent.getIntExtra("web_view_id", -1);
    if (webViewId < 0) {
      return null;
    }
    UnityWebViewActivity activity = this.registry.activity;
    // State is cleared before the view lookup, so it is dropped even when no view is registered
    // for the id.
    activity.putState(webViewId, null);
    WebView webview = (WebView)activity.webViews.get(webViewId);
    if (webview == null) {
      return null;
    }
    try {
      // The map entry is removed first, so later lookups miss this view even if detaching or
      // destroying it throws.
      activity.webViews.remove(Integer.valueOf(webViewId));
      // the webview root parent is host layout
      FrameLayout parent = (FrameLayout)webview.getParent();
      // remove it from the host layout
      parent.removeView(webview);
      // delete the webview object
      webview.destroy();
    } catch (Throwable e) {
      activity.reportError(
        webViewId,
        "@_close()",
        e
      );
    }
    return null;
  }
}
