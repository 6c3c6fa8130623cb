/*
 * Handles the ready broadcast by passing its activity_pid extra to WebViewActivityProxy.markReady.
 */
package app.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReadyReceiver extends BroadcastReceiver {
	public final ReceiverRegistry host;

	public ReadyReceiver(ReceiverRegistry host) {
		this.host = host;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		WebViewActivityProxy.logIntentExtras("recv by UnityPlayerActivity", intent);

		// The value is 0 when the sender left out the PID.
		int activityPid = intent.getIntExtra("activity_pid", 0);
		WebViewActivityProxy.markReady(host.owner, activityPid);
	}
}
