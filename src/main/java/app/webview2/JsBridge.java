/*
 * Object exposed to page JavaScript for one web view id. An ended HTML5 video closes the
 * full-screen view, and posted messages go to Unity as OnJavaScriptPostMessage intents.
 */
package app.webview2;

import android.webkit.JavascriptInterface;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class JsBridge
{
    public final UnityWebViewActivity activity;
    public final int webViewId;

    public JsBridge(final UnityWebViewActivity a_activity, final int a_id) {
        this.activity = a_activity;
        this.webViewId = a_id;
    }

    @JavascriptInterface
    public void on_HTML5_Video_Ended() {
        // JavascriptInterface methods run on a WebView background thread, so the view work is
        // posted to the UI thread.
        this.activity.runOnUiThread(new HideCustomViewTask(this));
    }

    @JavascriptInterface
    public void postMessage(final String a_data) {
        this.activity.sendIntent(this.activity.createMessageIntent(this.webViewId, "OnJavaScriptPostMessage", a_data));
    }
}
