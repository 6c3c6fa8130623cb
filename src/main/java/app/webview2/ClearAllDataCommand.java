/*
 * Wipes WebView data in three independent steps and then answers with a "clear_all_done" result
 * intent built by the activity reached through bridge. The steps are cookies, then the form data,
 * history and cache of a throwaway WebView, then Web Storage.
 */
package app.webview2;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ClearAllDataCommand extends IntentCommand
{
    public final JsHandlerMap bridge;

    public ClearAllDataCommand(JsHandlerMap input_bridge)
    {
        bridge = input_bridge;
        UnityWebViewActivity activity = bridge.activity;
    }

    @Override
    public final Intent execute(final Intent intent)
    {
        UnityWebViewActivity.logIntent("execute intent", intent);

        // Each step has its own try, so a throw in one still lets the later steps run; failures
        // are swallowed and the result intent is returned regardless.
        try
        {
            final CookieManager cm = CookieManager.getInstance();
            cm.removeSessionCookies(null);
            cm.removeAllCookies(null);
            // flush writes the emptied cookie store to persistent storage so the removal is not
            // lost on restart.
            cm.flush();
        }
        catch (Throwable e)
        {
            // ignored
        }

        try
        {
            WebView clearWebView = new WebView(bridge.activity);
            clearWebView.clearFormData();
            clearWebView.clearHistory();
            clearWebView.clearMatches();
            // The cache is per application, so clearing it through this temporary view clears it
            // for every WebView in the app.
            clearWebView.clearCache(true);
            clearWebView.destroy();
        }
        catch (Throwable e)
        {
            // ignored
        }

        try
        {
            WebStorage.getInstance().deleteAllData();
        }
        catch (Throwable e)
        {
            // ignored
        }

        return bridge.activity.createResultIntent("clear_all_done");
    }
}
