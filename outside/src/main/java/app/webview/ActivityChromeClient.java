/*
 * Adapts the shared chrome-client base to one web view of the activity, picked by viewId. State
 * lookups and updates, the web view itself and console messages are all delegated to the activity,
 * so this class holds only the activity and the id kept by its base.
 */
package app.webview;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixtefen.unity.webview.UnityWebViewActivity;
import model.WebViewState;

public final class ActivityChromeClient extends BaseChromeClient {
  public final UnityWebViewActivity activity;

  public ActivityChromeClient(UnityWebViewActivity activity, int viewId) {
    super(viewId);
    this.activity = activity;
  }

  @Override
  public WebViewState getState() {
    return activity.getState(viewId);
  }

  @Override
  public WebView getWebView() {
    return (WebView) activity.webViews.get(viewId);
  }

  @Override
  public Activity getActivity() {
    return activity;
  }

  @Override
  public FrameLayout getRootLayout() {
    // The cast throws ClassCastException if the decor view's root is not a FrameLayout.
    return (FrameLayout) activity.getWindow().getDecorView().getRootView();
  }

  @Override
  public void onLog(String msg) {
    Intent ev = activity.buildEventIntent(viewId, "OnConsoleMessage_Android", msg);
    activity.dispatch(ev);
  }

  @Override
  public void onStateChanged(WebViewState state) {
    activity.putState(viewId, state);
  }
}
