/*
 * Relays a configuration-changed broadcast to the Unity activity. It unparcels the Configuration
 * extra and passes it to onConfigurationChanged when an activity is attached.
 */
package app.webview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

public final class ConfigurationReceiver extends BroadcastReceiver {
	public final ReceiverRegistry host;

	public ConfigurationReceiver(ReceiverRegistry host) {
		this.host = host;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The class loader is set before any extras are read, including by the logging call, so
		// the Configuration parcel can be unpacked.
		intent.setExtrasClassLoader(Configuration.class.getClassLoader());
		WebViewActivityProxy.logIntentExtras("recv by UnityPlayerActivity", intent);

		Configuration configuration = intent.getParcelableExtra("configuration");
		Activity activity = host.owner.activity;
		if (activity != null) {
			activity.onConfigurationChanged(configuration);
		}
	}
}
