/*
 * Intent command that unpacks a JsRequest parcel from the javascript_invoke extra and runs it
 * through the activity, returning the reply intent that call gives.
 */
package app.webview2;

import android.content.Intent;

import app.webview.model.JsRequest;
import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class JavascriptInvokeHandler extends IntentCommand
{
    public final JsHandlerMap host;

    public JavascriptInvokeHandler(final JsHandlerMap a_host) {
        this.host = a_host;
    }

    @Override
    public final Intent execute(final Intent intent) {
        // The class loader is set before logging and before reading the extra, since reading
        // extras unparcels them and the JsRequest class must be found.
        intent.setExtrasClassLoader(JsRequest.class.getClassLoader());
        UnityWebViewActivity.logIntent("execute intent", intent);
        final JsRequest request = (JsRequest) intent.getParcelableExtra("javascript_invoke");
        // A missing request yields null, so no reply is sent.
        if (request == null) {
            return null;
        }
        return UnityWebViewActivity.invokeJavascript(this.host.activity, request);
    }
}
