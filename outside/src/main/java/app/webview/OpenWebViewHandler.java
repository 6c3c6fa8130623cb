/*
 * Reads the ConsoleMessage under web_view_parameters from an intent and opens a web view with it
 * on the owner's activity; an intent lacking it is ignored, and null is always returned.
 */
package app.webview;

import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

import model.ConsoleMessage;

public final class OpenWebViewHandler extends IntentHandler {
    public final HandlerRegistry owner;
    public OpenWebViewHandler(HandlerRegistry owner) {
        this.owner= owner;
    }

    @Override
    public final Intent handleIntent(Intent intent) {
        // Set first so the parcelable extra can be unmarshalled into ConsoleMessage.
        intent.setExtrasClassLoader(ConsoleMessage.class.getClassLoader());
        UnityWebViewActivity.logIntent("execute intent", intent);
        ConsoleMessage params = (ConsoleMessage)intent.getParcelableExtra("web_view_parameters");
        if(params == null) {
            return null;
        } else {
            UnityWebViewActivity.openWebView(owner.activity, params);
            return null;
        }
    }
}
