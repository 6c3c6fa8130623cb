/*
 * Handles the clear-all-done broadcast by resetting the proxy's isClearingAll flag to false, then
 * logging the intent's extras. Nothing else is read from the intent.
 */
package app.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ClearAllDoneReceiver extends BroadcastReceiver {
	public final ReceiverRegistry host;

	public ClearAllDoneReceiver(ReceiverRegistry host) {
		this.host = host;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		host.owner.isClearingAll = false;
		WebViewActivityProxy.logIntentExtras("recv by UnityPlayerActivity", intent);
	}
}
