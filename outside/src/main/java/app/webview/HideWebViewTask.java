/*
 * Runnable that hides one web view: it marks the state hidden, pauses the view and its timers,
 * sets it GONE and has the container refresh its visibility.
 */
package app.webview;

import android.view.View;
import android.webkit.WebView;

import model.WebViewState;

public final class HideWebViewTask implements Runnable {
  public final WebViewContainer manager;
  public final int viewId;

  public HideWebViewTask(WebViewContainer manager, int viewId) {
    this.manager = manager;
    this.viewId = viewId;
  }

  @Override
  public void run() {
    WebViewState state;
    synchronized (manager) {
      state = (WebViewState) manager.states.get(viewId);
    }
    if (state == null) {
      return;
    }
    // The hidden flag is set even for a released view, so the request is recorded before the
    // released check returns early.
    state.hidden = true;
    if (state.released) {
      return;
    }
    WebView wv = manager.getWebView(viewId);
    if (wv != null) {
      try {
        wv.onPause();
        wv.pauseTimers();
      } catch (Throwable e) {
        manager.logError(viewId, "@hide()", e);
      }

      wv.setVisibility(View.GONE);
      WebViewContainer.refreshVisibility(manager);
    }
  }
}
