/*
 * Handles a clear-all request by removing cookies, clearing a temporary web view's form data,
 * history, matches and cache, and deleting web storage, then replies with a "clear_all_done"
 * result intent. Each of the three steps has its own try, so one that fails does not stop the
 * later ones, and the result is still returned.
 */
package app.webview;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ClearAllDataIntentHandler extends IntentHandler {

    public final HandlerRegistry host;

    public ClearAllDataIntentHandler(HandlerRegistry host) {
        this.host = host;
    }

    @Override
    public final Intent execute(Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // Null callbacks mean neither removal reports back; flush then writes the emptied
            // cookie store out.
            cookieManager.removeSessionCookies(null);
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } catch (Throwable ignored) {
        }
        try {
            // The new web view only serves to reach form-data and cache clearing, and it is
            // destroyed right after.
            WebView webView = new WebView(host.activity);
            webView.clearFormData();
            webView.clearHistory();
            webView.clearMatches();
            webView.clearCache(true);
            webView.destroy();
        } catch (Throwable ignored) {
        }
        try {
            WebStorage.getInstance().deleteAllData();
        } catch (Throwable ignored) {
        }
        return host.activity.createResultIntent("clear_all_done");
    }
}
