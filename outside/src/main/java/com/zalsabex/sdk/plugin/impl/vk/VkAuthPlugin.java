/*
 * Makes sure a VK session exists before passing the caller's params to a subclass's doLogin.
 * attach builds a VkLoginManager whose callback either continues with the stored params or reports
 * a failure result through PluginManager. start records the params and checks the activity and the
 * client, then either launches VK login or continues at once when VKIDHolder already reports a
 * session. attach must run before start, and because the callback clears the client after each
 * login outcome, another attach is needed before the next start.
 */
package com.zalsabex.sdk.plugin.impl.vk;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.plugin.BasePlugin;
import com.zalsabex.sdk.plugin.PluginManager;
import com.zalsabex.sdk.plugin.PluginResult;
import com.zalsabex.sdk.vk.VkLoginManager;
import com.ixtefen.pay.android.ErrorCode2;

import r6.VKIDHolder;

public abstract class VkAuthPlugin<S, T> extends BasePlugin<S, T> {
    private VkLoginManager client;
    private Object pendingParams;

    /**
     * The callback turns every failure except USER_CANCELLED into NETWORK_EXCEPTION, so a failed
     * login reaches callers as one of only those two codes.
     */
    private VkLoginManager createClient(Activity activity) {
        VkLoginManager manager = new VkLoginManager((AppCompatActivity) activity);
        manager.setCallback(result -> {
            if (result.isSuccess()) {
                continueWithParams(activity);
            } else {
                PluginResult pluginResult = new PluginResult();
                pluginResult.pluginName = getPluginName();
                pluginResult.resultCode = -1;
                ErrorCode2 errorCode2 = result.getErrorCode();
                errorCode2 = errorCode2 == ErrorCode2.USER_CANCELLED ? errorCode2 : ErrorCode2.NETWORK_EXCEPTION;
                pluginResult.errorCode = errorCode2.getCode();
                pluginResult.message = errorCode2.getMessage();
                PluginManager.getInstance().sendResult(pluginResult, activity, getPluginName());
            }
            // Runs after either outcome, so a later start without a fresh attach finds no client
            // and reports UNKNOWN_ERROR.
            client = null;
        });
        return manager;
    }

    private void continueWithParams(Activity activity) {
        // Reads the params that start stored; if none were stored, ERROR_IN_PARAMS is reported
        // instead of calling doLogin.
        Object params = pendingParams;
        if (params == null) {
            fail(activity, ErrorCode2.ERROR_IN_PARAMS.getCode());
            return;
        }
        doLogin(activity, params);
    }

    @Override
    protected void start(Activity activity, Object params) {
        if (params == null) {
            fail(activity, ErrorCode2.ERROR_IN_PARAMS.getCode());
            return;
        }

        Logger.debug("checking vk session");
        // Stored before the checks below so the login callback can still reach them when VK login
        // finishes asynchronously.
        pendingParams = params;
        if (!(activity instanceof AppCompatActivity)) {
            PluginResult pluginResult = new PluginResult();
            pluginResult.pluginName = getPluginName();
            pluginResult.resultCode = -1;
            pluginResult.errorCode = ErrorCode2.UNSUPPORTED_API.getCode();
            PluginManager.getInstance().sendResult(pluginResult, activity, getPluginName());
            return;
        }
        VkLoginManager localClient = client;
        if (localClient == null) {
            PluginResult pluginResult = new PluginResult();
            pluginResult.pluginName = getPluginName();
            pluginResult.resultCode = -1;
            pluginResult.errorCode = ErrorCode2.UNKNOWN_ERROR.getCode();
            PluginManager.getInstance().sendResult(pluginResult, activity, getPluginName());
            return;
        }

        if (!VKIDHolder.isLoggedIn()) {
            localClient.startLogin();
            return;
        }
        continueWithParams(activity);
    }

    @Override
    public Integer getType() {
        return 0;
    }

    @Override
    public boolean onActivityResult(Activity activity, int i, Intent intent) {
        return false;
    }

    protected abstract void doLogin(Activity activity, Object params);

    @Override
    public void attach(AppCompatActivity activity) {
        client = createClient(activity);
    }
}
