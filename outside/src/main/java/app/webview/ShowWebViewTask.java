/*
 * Runnable that shows one web view: it clears the hidden flag, resumes the view and its timers,
 * makes the container and the view visible and gives the view focus.
 */
package app.webview;

import android.view.View;
import android.webkit.WebView;

import model.WebViewState;

public final class ShowWebViewTask implements Runnable {
  public final WebViewContainer manager;
  public final int viewId;

  public ShowWebViewTask(WebViewContainer manager, int viewId) {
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
    state.hidden = false;
    if (state.released) {
      return;
    }
    WebView wv = manager.getWebView(viewId);
    if (wv != null) {
      try {
        wv.onResume();
        wv.resumeTimers();
      } catch (Throwable e) {
        manager.logError(viewId, "@show()", e);
      }
      // The container is made visible too, since a hidden parent keeps this view off screen even
      // when the view itself is visible.
      manager.container.setVisibility(View.VISIBLE);
      wv.setVisibility(View.VISIBLE);
      wv.requestFocus();
    }
  }
}
