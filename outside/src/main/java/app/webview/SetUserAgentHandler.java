/*
 * Sets the user agent of one web view from the ua extra, picking the view by the web_view_id extra
 * from the activity's views. It returns null since no reply intent is sent.
 */
package app.webview;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class SetUserAgentHandler extends IntentHandler {
    public final HandlerRegistry host;

    public SetUserAgentHandler(HandlerRegistry host) {
        this.host = host;
        UnityWebViewActivity activity = host.activity;
    }

    @Override
    public final Intent handleIntent(Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);
        String userAgent = intent.getStringExtra("ua");
        int webViewID = intent.getIntExtra("web_view_id", -1);
        // A negative ID, a missing view or null settings leave everything unchanged.
        if (webViewID >= 0) {
            WebView webView = (WebView) host.activity.views.get(webViewID);
            if (webView != null) {
                try {
                    if (webView.getSettings() != null) {
                        webView.getSettings().setUserAgentString(userAgent);
                    }
                } catch (Throwable err) {
                    // Failures are logged against the view ID and then swallowed.
                    host.activity.logError(webViewID, "@setUserAgentString()", err);
                }
            }
        }

        return null;
    }
}
