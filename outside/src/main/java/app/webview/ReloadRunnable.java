/*
 * Reloads the web view stored under this id, which is found in the container's map while holding
 * the container's lock. An unknown id does nothing, and a failure is logged under "@reload()".
 */
package app.webview;

import android.webkit.WebView;

public final class ReloadRunnable implements Runnable {
  public final WebViewContainer manager;
  public final int webViewId;

  public ReloadRunnable(WebViewContainer manager, int webViewId) {
    this.manager = manager;
    this.webViewId = webViewId;
  }

  @Override
  public final void run() {
    WebViewContainer manager = this.manager;
    int webViewId = this.webViewId;
    WebView webview;
    // Only the lookup is locked; reload runs after the monitor is released.
    synchronized(manager) {
      webview = (WebView)manager.webViews.get(webViewId);
    }
    if (webview != null) {
      try {
        webview.reload();
      } catch (Throwable e) {
        this.manager.logError(this.webViewId, "@reload()", e);
      }
    }
  }
}
