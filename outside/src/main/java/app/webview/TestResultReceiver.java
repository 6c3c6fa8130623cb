/*
 * Ends a test round trip by clearing the proxy's isTest flag and sending the return_value extra to
 * Unity as a testResult message string. The value is false when the extra is absent.
 */
package app.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixtefen.unity.webview.WebViewManager;

public final class TestResultReceiver extends BroadcastReceiver {
	public final ReceiverRegistry host;

	public TestResultReceiver(ReceiverRegistry host) {
		this.host = host;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		host.owner.isTest = false;

		WebViewActivityProxy.logIntentExtras("recv by UnityPlayerActivity", intent);
		WebViewManager.sendMessage("testResult",
				String.valueOf(intent.getBooleanExtra("return_value", false)));
	}
}
