/*
 * Answers a command with a "test_result" intent whose boolean "return_value" is true only when
 * CookieManager.getInstance() returned without throwing.
 */
package app.webview2;

import android.content.Intent;
import android.webkit.CookieManager;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ClearCookiesCommand extends IntentCommand
{
    public final JsHandlerMap bridge;

    public ClearCookiesCommand(JsHandlerMap input_bridge)
    {
        bridge = input_bridge;
        UnityWebViewActivity activity = bridge.activity;
    }

    @Override
    public final Intent execute(final Intent intent)
    {
        UnityWebViewActivity.logIntent("execute intent", intent);

        // Stays false when getInstance throws, because the assignment after it is then skipped.
        boolean success = false;

        try
        {
            final CookieManager cm = CookieManager.getInstance();
            success = true;
        }
        catch (Throwable e)
        {
            // ignored
        }

        Intent result = bridge.activity.createResultIntent("test_result");
        result.putExtra("return_value", success);
        return result;
    }
}
