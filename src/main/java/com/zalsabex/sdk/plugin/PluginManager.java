package com.zalsabex.sdk.plugin;

import android.app.Activity;

import com.ixtefen.pay.android.ErrorCode2;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs plugins by name: execute starts the plugin with its arguments and keeps the callback until
 * the plugin delivers its result.
 */
public class PluginManager {
    private static final PluginManager instance = new PluginManager();
    private final Map<String, PluginBase> plugins = new HashMap<>();
    private final Map<String, PluginCallback> callbacks = new HashMap<>();

    public static PluginManager getInstance() {
        return instance;
    }

    public synchronized void register(PluginBase plugin) {
        plugins.put(plugin.getPluginName(), plugin);
    }

    /** A name no plugin is registered under is answered with UNSUPPORTED_API. */
    public void execute(Activity activity, String name, Object args, PluginCallback callback) {
        PluginBase plugin;
        synchronized (this) {
            plugin = plugins.get(name);
            if (plugin != null) callbacks.put(name, callback);
        }
        if (plugin == null) {
            PluginResult result = new PluginResult();
            result.flag = ErrorCode2.UNSUPPORTED_API.getCode();
            result.status = -1;
            result.source = name;
            result.message = ErrorCode2.UNSUPPORTED_API.getMessage();
            callback.onPluginResult(result);
            return;
        }
        plugin.launchPlugin(activity, args);
    }

    public void deliverResult(PluginResult result, Activity activity, String name) {
        PluginCallback callback;
        synchronized (this) {
            callback = callbacks.remove(name);
        }
        if (callback != null) callback.onPluginResult(result);
    }
}
