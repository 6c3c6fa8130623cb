/*
 * Performs a redirect from a runnable. It finds the view through the container, records the
 * redirecting flag, zero progress and the target URL in the view's state, and then loads the URL.
 * A missing view or a null URL makes it do nothing. Errors are logged under "@redirectTo()".
 */
package app.webview;

import android.webkit.WebView;

import model.WebViewState;

public final class RedirectRunnable implements Runnable {
  public final WebViewContainer manager;
  public final int webViewId;
  public final String url;

  public RedirectRunnable(
      WebViewContainer manager, int webViewId, String url) {
    this.manager = manager;
    this.webViewId = webViewId;
    this.url = url;
  }

  @Override
  public final void run() {
    WebView webView = this.manager.getWebView(this.webViewId);
    if (webView != null) {
      String url = this.url;
      if (url != null) {
        try {
          WebViewState state = this.manager.getState(this.webViewId);
          if (state != null) {
            WebViewContainer manager = this.manager;
            // This update locks the states map itself rather than the container object that the
            // other lookups use.
            synchronized(manager.states) {
              state.redirecting = true;
              state.redirectProgress = 0.0d;
              state.redirectUrl = url;
              manager.states.put(this.webViewId, state);
            }
          }
          webView.loadUrl(url);
          return;
        } catch (Throwable e) {
          this.manager.logError(this.webViewId, "@redirectTo()", e);
          return;
        }
      }
    }
  }
}
