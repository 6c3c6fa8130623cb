package app.webview;

import model.WebViewState;

public final class HideCustomViewRunnable implements Runnable {
  public final JavaScriptBridge ref;

  public HideCustomViewRunnable(JavaScriptBridge ref) {
    this.ref = ref;
  }

  @Override
  public final void run() {
    JavaScriptBridge javaScriptBridge = this.ref;
    WebViewContainer manager = javaScriptBridge.manager;
    int webViewId = javaScriptBridge.webViewId;
    WebViewState state = null;
    // The state is read under the manager lock, but the chrome client is called outside it.
    synchronized(manager) {
      state = (WebViewState)manager.states.get(webViewId);
    }
    // Nothing happens when the state or its chrome client is missing.
    if (state != null) {
      BaseChromeClient chromeClient = state.chromeClient;
      if (chromeClient != null) {
        chromeClient.onHideCustomView();
      }
    }
  }
}
