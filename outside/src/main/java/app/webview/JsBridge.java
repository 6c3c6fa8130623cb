/*
 * Methods exposed to page JavaScript for one web view: video end is handed to the UI thread as a
 * HideVideoTask, and posted messages become OnJavaScriptPostMessage events.
 */
package app.webview;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class JsBridge {
  public final UnityWebViewActivity activity;
  public final int viewId;

  public JsBridge(UnityWebViewActivity activity, int viewId) {
    this.activity = activity;
    this.viewId = viewId;
  }

  @JavascriptInterface
  public void on_HTML5_Video_Ended() {
    // JavaScript interface calls arrive off the UI thread, hence the post.
    activity.runOnUiThread(new HideVideoTask(this));
  }

  @JavascriptInterface
  public void postMessage(String msg) {
    Intent ev = activity.buildEventIntent(viewId, "OnJavaScriptPostMessage", msg);
    activity.dispatch(ev);
  }
}
