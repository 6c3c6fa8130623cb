/*
 * Activity that hosts one plugin chosen by the plugin_id extra. start opens it for a result;
 * onCreate restores a session when none is active, looks up the plugin and, on first creation
 * only, starts it through PluginManager. Results go first to the Facebook handler for facebook
 * ids, then to the plugin's own handler, and the activity finishes when that handler returns true.
 */
package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;

import com.zalsabex.sdk.helper.Logger;

import com.zalsabex.sdk.plugin.impl.fb.FacebookPlugin;

public class GGPluginActivity extends Activity {

    private String pluginId;
    private PluginBase plugin;

    public static void start(Activity sourceAct, String pluginId, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(sourceAct, GGPluginActivity.class);
        intent.putExtra("plugin_id", pluginId);
        sourceAct.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ids starting with facebook are assumed to be a FacebookPlugin; a failed cast or handler
        // error is logged and the result falls through to the generic path.
        if (!TextUtils.isEmpty(pluginId) && pluginId.startsWith("facebook")) {
            try {
                if (((FacebookPlugin) plugin).handleActivityResult(requestCode, resultCode, data, this)) {
                    return;
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        // The null check comes first because unboxing a null request code in the comparison would
        // throw.
        if (plugin.getRequestCode() != null && requestCode == plugin.getRequestCode()) {
            if (plugin.handleResult(this, resultCode, data)) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Session.getActiveSession() == null) {
            SdkFacade.tryRestoreSession(this);
        }

        pluginId = getIntent().getStringExtra("plugin_id");
        plugin = PluginManager.getInstance().findPlugin(pluginId);

        // Skipped when restoring from saved state, so recreating the activity does not launch the
        // plugin a second time.
        if (savedInstanceState == null) {
            // Posted to the main looper and run 140 ms later, after onCreate has returned.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    PluginManager.getInstance().startPlugin(plugin, GGPluginActivity.this);
                }
            }, 140);
        }
    }
}
