/*
 * Intent command that closes the web view whose id the intent carries, through the host's
 * activity; it returns null in every case, so no reply intent is sent.
 */
package app.webview2;

import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class CloseWebViewHandler extends IntentCommand
{
    public final JsHandlerMap host;

    public CloseWebViewHandler(final JsHandlerMap a_host) {
        this.host = a_host;
    }

    @Override
    public final Intent execute(final Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);
        final int webViewId = intent.getIntExtra("web_view_id", -1);
        // A missing id defaults to -1, so intents without one are ignored.
        if (webViewId < 0) {
            return null;
        }
        UnityWebViewActivity.closeWebView(this.host.activity, webViewId);
        return null;
    }
}
