/*
 * Turns a back-pressed broadcast into a back key press on the Unity activity. It posts a
 * DispatchBackKeyTask so the key events are dispatched on the activity's UI thread.
 */
package app.webview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BackPressedReceiver extends BroadcastReceiver {
	public final ReceiverRegistry host;

	public BackPressedReceiver(ReceiverRegistry host) {
		this.host = host;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		WebViewActivityProxy.logIntentExtras("recv by UnityPlayerActivity", intent);
		Activity activity = host.owner.activity;
		// With no activity attached, the broadcast is dropped after logging.
		if (activity != null) {
			activity.runOnUiThread(new DispatchBackKeyTask(this));
		}
	}
}
