/*
 * Receives the test result broadcast, ends the bridge's test mode, and forwards the boolean
 * return_value extra to Unity as a testResult message, "false" when the extra is missing.
 */
package app.webview2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixtefen.unity.webview.WebViewManager;

public final class TestReceiver extends BroadcastReceiver
{
    public final ReceiverRegistry owner;

    public TestReceiver(final ReceiverRegistry a_owner) {
        this.owner = a_owner;
    }

    @Override
    public final void onReceive(final Context a_context, final Intent a_intent)
    {
        this.owner.bridge.testMode = false;
        UnityWebViewActivityProxy.logIntent("recv by UnityPlayerActivity", a_intent);
        WebViewManager.sendUnityMessage("testResult", a_intent.getBooleanExtra("return_value", false) + "");
    }
}
