/*
 * Holds one process-wide registry mapping plugin names to instances, plus per-name callbacks and
 * pending arguments, all guarded by the manager's lock while plugin code runs outside it. execute
 * looks the plugin up and stores the callback. A standalone plugin launches at once; any other has
 * its arguments parked and GGPluginActivity started, which later calls startPlugin to take them.
 * The result comes back through deliver, which removes the callback and calls it once.
 */
package com.zalsabex.sdk.plugin;

import android.app.Activity;

import com.zalsabex.sdk.plugin.impl.fb.FacebookPlugin;
import com.zalsabex.sdk.plugin.impl.friends.GroupFriendInfoPlugin;
import com.zalsabex.sdk.plugin.impl.friends.LoadFriendGroupsPlugin;
import com.zalsabex.sdk.plugin.impl.friends.LoadInAppFriendGroupsPlugin;
import com.zalsabex.sdk.plugin.impl.line.LineSharePlugin;
import com.zalsabex.sdk.plugin.impl.misc.MiscPlugin;
import com.zalsabex.sdk.plugin.impl.tiktok.TiktokSharePlugin;
import com.zalsabex.sdk.plugin.impl.vk.VkSharePlugin;
import com.ixtefen.pay.android.ErrorCode2;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs plugins by name: execute starts the plugin with its arguments and keeps the callback until
 * the plugin delivers its result.
 */
public class PluginManager {
    private static final PluginManager instance = new PluginManager();
    /**
     * Keyed by getPluginName; registering a second plugin under an existing name replaces the
     * first.
     */
    private final Map<String, PluginBase> plugins = new HashMap<>();
    /**
     * Holds one callback per name: calling execute again for a name before its result is delivered
     * replaces the earlier callback, which is then never called.
     */
    private final Map<String, PluginCallback> callbacks = new HashMap<>();
    /**
     * Arguments waiting for GGPluginActivity; startPlugin removes them, so a second startPlugin
     * for the same name gets null.
     */
    private final Map<String, Object> pendingArgs = new HashMap<>();

    private PluginManager() {
        register(new TiktokSharePlugin());
        register(new VkSharePlugin<>());
        register(new LineSharePlugin());
        register(new LoadFriendGroupsPlugin());
        register(new LoadInAppFriendGroupsPlugin());
        register(new GroupFriendInfoPlugin());
        // Each name gets its own instance, since these classes report the name they were built
        // with.
        for (String name : FacebookPlugin.NAMES) register(new FacebookPlugin(name));
        for (String name : MiscPlugin.NAMES) register(new MiscPlugin(name));
    }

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
            // The callback is stored only for a known plugin, so the unsupported path below leaves
            // no callback behind.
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
        if (!plugin.isStandalone()) {
            // A plugin that needs an activity of its own is started by GGPluginActivity.
            synchronized (this) {
                pendingArgs.put(name, args);
            }
            Integer requestCode = plugin.getRequestCode();
            GGPluginActivity.start(activity, name, requestCode == null ? 0 : requestCode);
            return;
        }
        plugin.launchPlugin(activity, args);
    }

    public synchronized PluginBase getPlugin(String name) {
        return plugins.get(name);
    }

    public PluginBase findPlugin(String name) {
        return getPlugin(name);
    }

    public void startPlugin(PluginBase plugin, Activity activity) {
        Object args;
        synchronized (this) {
            args = pendingArgs.remove(plugin.getPluginName());
        }
        plugin.launchPlugin(activity, args);
    }

    public void deliverResult(PluginResult result, Activity activity, String name) {
        deliver(result, activity, name);
    }

    public void deliver(Object result, Activity activity, String name) {
        PluginCallback callback;
        synchronized (this) {
            callback = callbacks.remove(name);
        }
        if (callback != null) callback.onPluginResult(result);
    }
}
