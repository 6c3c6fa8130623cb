/*
 * Stores the WebViewState parcel from an update broadcast in the proxy under the web_view_id
 * extra, using -1 when the ID is missing.
 */
package app.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.model.WebViewState;

public final class UpdateStatusReceiver extends BroadcastReceiver {
	public final ReceiverRegistry host;

	public UpdateStatusReceiver(ReceiverRegistry host) {
		this.host = host;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Set before any extras are read, including by the logging call, so the custom parcel can
		// be resolved.
		intent.setExtrasClassLoader(WebViewState.class.getClassLoader());
		WebViewActivityProxy.logIntentExtras("recv by UnityPlayerActivity", intent);
		int webViewID = intent.getIntExtra("web_view_id", -1);
		WebViewState status = intent.getParcelableExtra("web_view_status");
		host.owner.putState(webViewID, status);
	}
}
