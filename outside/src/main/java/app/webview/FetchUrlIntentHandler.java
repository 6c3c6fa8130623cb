/*
 * Answers a fetch-URL request by reading the current URL of the web view named by the
 * "web_view_id" extra, recording it in that view's state and returning it in an
 * "OnFetchWebViewURLResult" callback intent. The callback is built in every case, carrying an
 * empty URL when the ID is negative or absent, no view is found, or the read throws.
 */
package app.webview;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

import model.WebViewState;

public final class FetchUrlIntentHandler extends IntentHandler {

    public final HandlerRegistry host;

    public FetchUrlIntentHandler(HandlerRegistry host) {
        this.host = host;
    }

    @Override
    public final Intent execute(Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);
        // -1 stands for an absent extra, which the check below treats as no view.
        int webViewID = intent.getIntExtra("web_view_id", -1);
        String url = "";
        if (webViewID >= 0) {
            WebView webView = host.activity.webViews.get(webViewID);
            if (webView != null) {
                try {
                    url = webView.getUrl();
                    WebViewState webViewState = host.activity.getState(webViewID);
                    if (webViewState != null) {
                        webViewState.url = url;
                        // The state is stored again under the same ID, so the map keeps the entry
                        // with the updated URL.
                        host.activity.states.put(webViewID, webViewState);
                    }
                } catch (Throwable e) {
                    // The error is reported and the callback is still sent; url keeps whatever it
                    // held when the throw happened.
                    host.activity.reportError(webViewID, "@fetchWebViewURL()", e);
                }
            }
        }
        return host.activity.createCallbackIntent(webViewID, "OnFetchWebViewURLResult", url);
    }
}
