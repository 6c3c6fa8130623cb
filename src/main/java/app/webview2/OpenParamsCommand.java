/*
 * Opens a WebView from a command intent. It reads a ViewConfig parcel and an optional flags Bundle
 * and passes both to UnityWebViewActivity.openWebView. It returns null in every case, and does
 * nothing when the parameters extra is missing.
 */
package app.webview2;

import android.content.Intent;
import android.os.Bundle;

import app.webview.model.ViewConfig;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class OpenParamsCommand extends IntentCommand
{
    public final JsHandlerMap bridge;

    public OpenParamsCommand(JsHandlerMap input_bridge)
    {
        bridge = input_bridge;
        UnityWebViewActivity activity = bridge.activity;
    }

    @Override
    public final Intent execute(final Intent intent)
    {
        // The class loader must be set before getParcelableExtra so the ViewConfig parcel can be
        // rebuilt.
        intent.setExtrasClassLoader(ViewConfig.class.getClassLoader());
        UnityWebViewActivity.logIntent("execute intent", intent);

        ViewConfig config = intent.getParcelableExtra("web_view_parameters");
        if (config == null)
        {
            return null;
        }

        // May be null; it is passed on unchanged.
        Bundle flags = intent.getBundleExtra("web_view_flags");
        UnityWebViewActivity.openWebView(bridge.activity, config, flags);
        return null;
    }
}
