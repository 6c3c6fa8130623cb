/*
 * Runnable that reads a web view's current URL, stores it in the view's state when one exists and
 * reports it as an OnFetchWebViewURLResult event.
 */
package app.webview;

import android.webkit.WebView;

import model.WebViewState;

public final class UpdateUrlTask implements Runnable {
  public final WebViewContainer manager;
  public final int viewId;

  public UpdateUrlTask(WebViewContainer manager, int viewId) {
    this.manager = manager;
    this.viewId = viewId;
  }

  @Override
  public void run() {
    WebView wv;
    synchronized (manager) {
      wv = (WebView) manager.webViews.get(viewId);
    }
    // When the view is missing, no event is sent at all.
    if (wv == null) {
      return;
    }
    String url = wv.getUrl();

    WebViewState state = manager.getState(viewId);
    if (state != null) {
      state.url = url;
      manager.states.put(viewId, state);
    }

    manager.sendEvent(viewId, "OnFetchWebViewURLResult", wv.getUrl());
  }
}
