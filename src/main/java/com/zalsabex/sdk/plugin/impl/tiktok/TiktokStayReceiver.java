/*
 * Broadcast receiver that turns the stay broadcast into a share result for the plugin registered
 * as "tiktok.share". The matching action reports success, and anything else reports an error.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.zalsabex.sdk.exts.ReceiverUtils;
import com.zalsabex.sdk.plugin.PluginManager;

public class TiktokStayReceiver extends BroadcastReceiver {

    /**
     * Creates and registers a fresh receiver on the given activity for the stay action only; the
     * caller keeps it so it can be unregistered later.
     */
    public static TiktokStayReceiver register(Activity activity) {
        TiktokStayReceiver receiver = new TiktokStayReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.aweme.opensdk.action.stay.in.dy");
        ReceiverUtils.registerReceiver(activity, receiver, filter, true);
        return receiver;
    }

    private TiktokSharePlugin getSharePlugin() {
        // Fetched from PluginManager on each broadcast rather than stored, so the receiver keeps
        // no reference to the plugin.
        return (TiktokSharePlugin) PluginManager.getInstance().getPlugin("tiktok.share");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TiktokSharePlugin plugin = getSharePlugin();
        if (intent == null || !TextUtils.equals(intent.getAction(), "com.aweme.opensdk.action.stay.in.dy")) {
            plugin.onShareError();
        } else {
            plugin.onShareSuccess();
        }
    }
}
