/*
 * Runnable, posted by JsBridge when page video ends, that tells the view's chrome client to hide
 * its custom view when both state and client exist.
 */
package app.webview;

import model.WebViewState;

public final class HideVideoTask implements Runnable {
  public final JsBridge bridge;

  public HideVideoTask(JsBridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public void run() {
    WebViewState state = bridge.activity.getState(bridge.viewId);
    if (state != null && state.chromeClient != null) {
      state.chromeClient.onHideCustomView();
    }
  }
}
