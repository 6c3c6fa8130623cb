/*
 * Receives the web view activity's pid broadcast and passes the pid to the proxy's markReady for
 * the owning bridge.
 */
package app.webview2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PidReceiver extends BroadcastReceiver
{
    public final ReceiverRegistry owner;

    public PidReceiver(final ReceiverRegistry a_owner) {
        this.owner = a_owner;
    }

    @Override
    public final void onReceive(final Context a_context, final Intent a_intent)
    {
        UnityWebViewActivityProxy.logIntent("recv by UnityPlayerActivity", a_intent);
        // A missing extra gives pid 0, which is still passed on.
        final int pid = a_intent.getIntExtra("activity_pid", 0);
        UnityWebViewActivityProxy.markReady(this.owner.bridge, pid);
    }
}
