/*
 * Looks up a web view by id under the container's lock and asks whether it can go back. The answer
 * is sent through sendResult as "CanGoBackwardResult" with the text "true" or "false". A missing
 * view or a thrown error gives "false", and the error is logged under "@canGoBackward()".
 */
package app.webview2;

import android.webkit.WebView;

public final class CanGoBackRunnable implements Runnable {
  public final WebViewContainer manager;
  public final int webViewId;

  public CanGoBackRunnable(WebViewContainer manager, int webViewId) {
    this.manager = manager;
    this.webViewId = webViewId;
  }

  @Override
  public final void run() {
    WebViewContainer manager = this.manager;
    int webViewId = this.webViewId;
    WebView webView = null;
    synchronized(manager) {
      webView = (WebView)manager.webViews.get(webViewId);
    }
    boolean canGoBack = false;
    if (webView != null) {
      try {
        canGoBack = webView.canGoBack();
      } catch (Throwable e) {
        // register the error in the logs
        this.manager.logError(this.webViewId, "@canGoBackward()", e);

        canGoBack = false;
      }
    }
    // The result is sent on every path, so the requester always receives a reply.
    this.manager.sendResult(
      this.webViewId,
      "CanGoBackwardResult",
      canGoBack + ""
    );
  }
}
