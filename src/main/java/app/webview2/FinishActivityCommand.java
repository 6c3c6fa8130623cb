/*
 * Logs the incoming intent and closes the activity behind the bridge. It returns null, so this
 * command produces no result intent.
 */
package app.webview2;

import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class FinishActivityCommand extends IntentCommand
{
    public final JsHandlerMap bridge;

    public FinishActivityCommand(JsHandlerMap input_bridge)
    {
        bridge = input_bridge;
        UnityWebViewActivity activity = bridge.activity;
    }

    @Override
    public final Intent execute(final Intent intent)
    {
        UnityWebViewActivity.logIntent("execute intent", intent);
        bridge.activity.closeActivity();
        return null;
    }
}
