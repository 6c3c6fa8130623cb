/*
 * Broadcast receiver that clears the bridge's clearingAll flag each time its broadcast arrives,
 * then logs the intent.
 */
package app.webview2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class FlagResetReceiver extends BroadcastReceiver
{
    public final ReceiverRegistry owner;

    public FlagResetReceiver(final ReceiverRegistry a_owner) {
        this.owner = a_owner;
    }

    @Override
    public final void onReceive(final Context a_context, final Intent a_intent)
    {
        // The flag is cleared before logging, so it is reset even if logging throws.
        this.owner.bridge.clearingAll = false;
        UnityWebViewActivityProxy.logIntent("recv by UnityPlayerActivity", a_intent);
    }
}
