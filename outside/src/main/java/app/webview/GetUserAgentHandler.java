/*
 * Reads the user agent of one web view, picked by the web_view_id extra from the activity's views.
 * The value is returned as an OnGetUserAgentString result intent from sendResult.
 */
package app.webview;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class GetUserAgentHandler extends IntentHandler {
    public final HandlerRegistry host;

    public GetUserAgentHandler(HandlerRegistry host) {
        this.host = host;
        UnityWebViewActivity activity = host.activity;
    }

    @Override
    public final Intent handleIntent(Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);
        int webViewID = intent.getIntExtra("web_view_id", -1);
        // Stays empty when the ID is negative, the view is absent, the settings are null or the
        // read throws, so a reply is always built.
        String userAgent = "";
        if (webViewID >= 0) {
            WebView webView = (WebView) host.activity.views.get(webViewID);
            if (webView != null) {
                try {
                    if (webView.getSettings() != null) {
                        userAgent = webView.getSettings().getUserAgentString();
                    }
                } catch (Throwable err) {
                    // The error is logged under the view ID, and the empty string is still sent.
                    host.activity.logError(webViewID, "@getUserAgentString()", err);
                }
            }
        }

        return host.activity.sendResult(webViewID, "OnGetUserAgentString", userAgent);
    }
}
