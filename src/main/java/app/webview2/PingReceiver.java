/*
 * Answers a ping broadcast by sending a ping_resp action back through the bridge, with -1 in place
 * of a web view id.
 */
package app.webview2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PingReceiver extends BroadcastReceiver
{
    public final ReceiverRegistry owner;

    public PingReceiver(final ReceiverRegistry a_owner) {
        this.owner = a_owner;
    }

    @Override
    public final void onReceive(final Context a_context, final Intent a_intent)
    {
        UnityWebViewActivityProxy.logIntent("recv by UnityPlayerActivity", a_intent);
        this.owner.bridge.sendAction(-1, "ping_resp");
    }
}
