/*
 * Relays TikTok open-SDK broadcasts to the plugin registered under the "tiktok.share" key.
 * register builds a receiver that listens for a single action and attaches it to the given
 * activity through ContextExtensions. On each broadcast, onReceive looks the plugin up again. It
 * calls handleStayInApp for that action and handleReturnWithoutResult for anything else.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.zalsabex.sdk.exts.ContextExtensions;
import com.zalsabex.sdk.plugin.PluginRegistry;

public class TiktokReturnReceiver extends BroadcastReceiver {

    private TiktokSharePlugin getSharePlugin() {
        // The cast throws ClassCastException if the entry under this key is not a
        // TiktokSharePlugin.
        return (TiktokSharePlugin) PluginRegistry.getInstance().getPlugin("tiktok.share");
    }

    public static TiktokReturnReceiver register(Activity activity) {
        TiktokReturnReceiver receiver = new TiktokReturnReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.aweme.opensdk.action.stay.in.dy");
        ContextExtensions.registerReceiver(activity, receiver, intentFilter, true);
        // The instance is returned so the caller keeps a reference to the registered receiver.
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TiktokSharePlugin plugin = getSharePlugin();
        // A null intent falls through to the else branch.
        if (intent != null && TextUtils.equals(intent.getAction(), "com.aweme.opensdk.action.stay.in.dy")) {
            plugin.handleStayInApp();
        } else {
            // any other broadcast is reported as an error
            plugin.handleReturnWithoutResult();
        }
    }

}
