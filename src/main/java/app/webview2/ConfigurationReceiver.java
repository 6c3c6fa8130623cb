/*
 * Relays a configuration-change broadcast to the bridge's activity by unpacking the Configuration
 * parcel from the configuration extra and passing it to onConfigurationChanged.
 */
package app.webview2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

public final class ConfigurationReceiver extends BroadcastReceiver
{
    public final ReceiverRegistry registry;

    public ConfigurationReceiver(ReceiverRegistry holder)
    {
        registry = holder;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // The class loader is set before the extras are read so that the Configuration parcelable
        // can be unmarshalled.
        intent.setExtrasClassLoader(Configuration.class.getClassLoader());
        UnityWebViewActivityProxy.logIntent("recv by UnityPlayerActivity",intent);
        Configuration config = intent.getParcelableExtra("configuration");
        Activity activity = registry.bridge.activity;
        if(null!=activity)
            activity.onConfigurationChanged(config);
    }
}
