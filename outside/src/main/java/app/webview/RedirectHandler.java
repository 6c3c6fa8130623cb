/*
 * Handles a redirect intent that carries a valid "web_view_id" and a "redirect_url". It marks the
 * view's stored state as redirecting to that URL with progress reset to zero, then loads the URL.
 * Missing extras or an unknown id make it return without acting. Errors are reported under
 * "@_redirectTo()".
 */
package app.webview;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

import model.WebViewState;

public final class RedirectHandler extends IntentHandler {
  public final HandlerRegistry registry;

  public RedirectHandler(HandlerRegistry registry) {
    this.registry = registry;
    UnityWebViewActivity activity = registry.activity;
  }

  @Override
  public final Intent handleIntent(Intent intent) {
    UnityWebViewActivity.logIntent("execute intent", intent);
    int webViewId = intent.getIntExtra("web_view_id", -1);
    String url = intent.getStringExtra("redirect_url");
    // Both extras are required, and an absent id reads as -1.
    if (webViewId < 0 || url == null) {
      return null;
    }
    UnityWebViewActivity activity = this.registry.activity;
    WebView webview = (WebView)activity.webViews.get(webViewId);
    if (webview == null) {
      return null;
    }
    try {
      WebViewState state = activity.getState(webViewId);
      // Without stored state the URL still loads, but nothing records the redirect. With state,
      // the flag, progress and URL are written before loading, so readers during the load see
      // them.
      if (state != null) {
        // record that we are about to redirect this webview
        state.redirecting = true;
        // reset the redirect progress
        state.redirectProgress = 0.0d;
        // record the url we are redirecting to
        state.redirectUrl = url;
        // store the updated state
        activity.putState(webViewId, state);
      }
      // execute redirect
      webview.loadUrl(url);
    } catch (Throwable e) {
      activity.reportError(
        webViewId,
        "@_redirectTo()",
        e
      );
    }
    return null;
  }
}
