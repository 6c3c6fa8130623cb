/*
 * Runnable that moves one web view forward in its history when it can go forward, logging any
 * failure through the container.
 */
package app.webview;

import android.webkit.WebView;

public final class GoForwardTask implements Runnable {
  public final WebViewContainer manager;
  public final int viewId;

  public GoForwardTask(WebViewContainer wvm, int viewId) {
    this.manager = wvm;
    this.viewId = viewId;
  }

  @Override
  public void run() {
    WebView wv;
    // Only the map lookup runs under the container's lock; the navigation itself runs outside it.
    synchronized (manager) {
      wv = (WebView) manager.webViews.get(viewId);
    }
    if (wv != null && wv.canGoForward()) {
      try {
        wv.goForward();
      } catch (Throwable e) {
        manager.logError(viewId, "@_goForward()", e);
      }
    }
  }
}
