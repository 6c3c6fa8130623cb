/*
 * Takes the view id and container from the bridge and finds the chrome client stored in that
 * view's navigation state. It then asks that client to hide its custom view. Nothing happens when
 * no state or no client is stored.
 */
package app.webview2;

import app.webview.model.NavigationState;

public final class HideCustomViewRunnable implements Runnable {
  public final NativeBridge ref;

  public HideCustomViewRunnable(NativeBridge ref) {
    this.ref = ref;
  }

  @Override
  public final void run() {
    NativeBridge nativeBridge = this.ref;
    WebViewContainer manager = nativeBridge.manager;
    int webViewId = nativeBridge.webViewId;
    NavigationState state = null;
    // Only the map read is locked; onHideCustomView runs after the monitor is released.
    synchronized(manager) {
      state = (NavigationState)manager.states.get(webViewId);
    }
    if (state != null) {
      WebViewChromeClient chromeClient = state.handle;
      if (chromeClient != null) {
        chromeClient.onHideCustomView();
      }
    }
  }
}
