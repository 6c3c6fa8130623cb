/*
 * Handles the back_pressed broadcast by queueing a BackKeyTask on the bridge activity's UI thread,
 * so the key events are dispatched from the main thread rather than from the receiver callback.
 */
package app.webview2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BackPressedReceiver extends BroadcastReceiver
{
    public final ReceiverRegistry registry;

    public BackPressedReceiver(ReceiverRegistry holder)
    {
        registry = holder;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        UnityWebViewActivityProxy.logIntent("recv by UnityPlayerActivity",intent);
        Activity activity = registry.bridge.activity;
        // With no attached activity, the broadcast is only logged and has no effect.
        if(null!=activity)
            activity.runOnUiThread(new BackKeyTask(this));
    }
}
