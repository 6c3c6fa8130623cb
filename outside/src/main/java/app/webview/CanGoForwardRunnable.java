/*
 * Looks up a web view by id under the container's lock and asks whether it can move forward in its
 * history. The answer goes out as a "CanGoForwardResult" event whose payload is the text "true" or
 * "false". A missing view or a thrown error gives "false".
 */
package app.webview;

import android.webkit.WebView;

public final class CanGoForwardRunnable implements Runnable {
  public final WebViewContainer manager;
  public final int webViewId;

  public CanGoForwardRunnable(WebViewContainer manager, int webViewId) {
    this.manager = manager;
    this.webViewId = webViewId;
  }

  @Override
  public final void run() {
    WebViewContainer manager = this.manager;
    int webViewId = this.webViewId;
    WebView webView = null;
    // Only the map lookup holds the container's monitor; canGoForward runs after the lock is
    // released.
    synchronized(manager) {
      webView = (WebView)manager.webViews.get(webViewId);
    }
    boolean canGoForward = false;
    if (webView != null) {
      try {
        canGoForward = webView.canGoForward();
      } catch (Throwable e) {
        // register the error in the logs
        this.manager.logError(this.webViewId, "@canGoForward()", e);

        canGoForward = false;
      }
    }
    // The event is sent on every path, including when no view exists, so the requester always
    // receives a reply.
    this.manager.sendEvent(
      this.webViewId,
      "CanGoForwardResult",
      canGoForward + ""
    );
  }
}
