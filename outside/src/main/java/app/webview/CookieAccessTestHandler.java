/*
 * Answers a test request with a "test_result" intent whose boolean "return_value" tells whether
 * the cookie manager could be obtained.
 */
package app.webview;

import android.content.Intent;
import android.webkit.CookieManager;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class CookieAccessTestHandler extends IntentHandler {

    public final HandlerRegistry host;

    public CookieAccessTestHandler(HandlerRegistry host) {
        this.host = host;
    }

    @Override
    public final Intent execute(Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);
        boolean supported = false;
        try {
            // Only whether this throws matters; the instance is discarded, and any Throwable
            // leaves supported false.
            CookieManager.getInstance();
            supported = true;
        } catch (Throwable ignored) {
        }
        Intent result = host.activity.createResultIntent("test_result");
        result.putExtra("return_value", supported);
        return result;
    }
}
