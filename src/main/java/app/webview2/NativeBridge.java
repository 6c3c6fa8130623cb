/*
 * Methods that page JavaScript can call, tied to one view id and one WebViewContainer. The
 * ended-video signal is moved onto the UI thread through the container's activity. Posted messages
 * go straight to the container's sendMessage without using the task queue.
 */
package app.webview2;

import android.webkit.JavascriptInterface;

/**
 * Exposed to page JavaScript in the container; its methods are called on a background thread, not
 * the UI thread.
 */
public final class NativeBridge
{
    public final WebViewContainer manager;
    public final int webViewId;

    public NativeBridge(final WebViewContainer a_manager, final int a_id) {
        this.manager = a_manager;
        this.webViewId = a_id;
    }

    @JavascriptInterface
    public void on_HTML5_Video_Ended() {
        this.manager.activity.runOnUiThread(new HideCustomViewRunnable(this));
    }

    @JavascriptInterface
    public void postMessage(final String a_data) {
        // The page's data reaches the GameObject named in the view's state as an
        // OnJavaScriptPostMessage call.
        this.manager.sendMessage(this.webViewId, "OnJavaScriptPostMessage", a_data);
    }
}
