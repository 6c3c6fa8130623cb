/*
 * Binds the base chrome client to one web view id and answers its lookups from the shared
 * container: the state map, the web view map, the activity and the root layout. Reads of both maps
 * are done while holding the container's monitor. Console messages from the page are forwarded as
 * "OnConsoleMessage_Android" events tagged with this id.
 */
package app.webview;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import model.WebViewState;

public final class ChromeClientCallbacks extends BaseChromeClient {
  public ChromeClientCallbacks(WebViewContainer manager, int webViewId) {
    // The id is handed to the base class, and the manager field is assigned only after super
    // returns.
    super(webViewId);
    this.manager = manager;
  }

  public final WebViewContainer manager;

  @Override
  public final void putState(WebViewState value) {
    // The entry for this id is replaced, so later getState calls for the same id return this
    // object.
    manager.states.put(this.webViewId, value);
  }

  @Override
  public final void onConsoleMessage(String message) {
    this.manager.sendEvent(this.webViewId, "OnConsoleMessage_Android", message);
  }

  @Override
  public final WebViewState getState() {
    WebViewContainer manager = this.manager;
    int id = this.webViewId;
    synchronized(manager) {
      return ((WebViewState)manager.states.get(id));
    }
  }

  @Override
  public final WebView getWebView() {
    WebViewContainer manager = this.manager;
    int id = this.webViewId;
    synchronized(manager) {
      return ((WebView)manager.webViews.get(id));
    }
  }

  @Override
  public final Activity getActivity() {
    return this.manager.activity;
  }

  @Override
  public final FrameLayout getContainer() {
    return this.manager.rootLayout;
  }
}
