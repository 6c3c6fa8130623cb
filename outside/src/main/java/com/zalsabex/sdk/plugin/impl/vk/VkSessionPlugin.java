/*
 * Base for plugins that need a VK login before they authorize. attachActivity builds a login
 * launcher. startAuth stores the caller's params, then either launches login or goes straight to
 * the subclass's performAuth when a session already exists. The launcher callback resumes with the
 * stored params on success, or publishes a failure result through the registry. attachActivity
 * must run before each startAuth, because the launcher is cleared after every login outcome.
 */
package com.zalsabex.sdk.plugin.impl.vk;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.plugin.PluginContext;
import com.zalsabex.sdk.plugin.PluginRegistry;
import com.zalsabex.sdk.plugin.SdkPlugin;
import com.ixtefen.pay.android.ErrorCode2;

import vkauth.VkAuth;
import vklogin.VkLoginLauncher;

public abstract class VkSessionPlugin<S,T> extends SdkPlugin<S,T> {
    private VkLoginLauncher loginHandler;
    /**
     * Held between startAuth and the login callback so that authorization can resume after login.
     */
    private Object pendingParams;

    private VkLoginLauncher createLoginHandler(final Activity activity) {
        VkLoginLauncher handler = new VkLoginLauncher((AppCompatActivity)activity);
        // A successful login resumes with the pending params. Any failure other than a user cancel
        // is reported as a network exception.
        handler.setCallback(res -> {
            if (res.isSuccess()) {
                resumeWithParams(activity);
            } else {
                // login failed
                PluginContext ctx = new PluginContext();
                ctx.source = getId();
                ctx.status = -1;
                ErrorCode2 status = res.getStatus();
                if (status != ErrorCode2.USER_CANCELLED) {
                    status = ErrorCode2.NETWORK_EXCEPTION;
                }
                ctx.errorCode = status.getCode();
                ctx.message = status.getMessage();
                PluginRegistry.getInstance().publishResult(ctx, activity, getId());
            }
            // Cleared after either outcome, so a later startAuth without a fresh attachActivity
            // publishes an unknown error.
            loginHandler = null;
        });
        return handler;
    }

    /**
     * Null pending params become a parameter error instead of a call to performAuth.
     */
    private void resumeWithParams(Activity activity) {
        if (pendingParams == null) {
            notifyError(activity, ErrorCode2.ERROR_IN_PARAMS.getCode());
        } else {
            // do authorization
            performAuth(activity, pendingParams);
        }
    }

    @Override
    protected void startAuth(Activity activity, Object params) {
        if (params == null) {
            notifyError(activity, ErrorCode2.ERROR_IN_PARAMS.getCode());
            return;
        }

        // check vk session
        Logger.debug("checking vk session");
        // Stored before login starts so that the callback can reach them.
        pendingParams = params;
        if (activity instanceof AppCompatActivity) {
            VkLoginLauncher handler = loginHandler;
            // A missing launcher means attachActivity was not called for this run.
            if (handler == null) {
                PluginContext ctx = new PluginContext();
                ctx.source = getId();
                ctx.status = -1;
                ctx.errorCode = ErrorCode2.UNKNOWN_ERROR.getCode();
                PluginRegistry.getInstance().publishResult(ctx, activity, getId());
                return;
            }

            // if not authorized then perform login
            if (!VkAuth.isLoggedIn()) {
                // Login completes asynchronously, and its result arrives through the launcher
                // callback.
                handler.launch();
            } else {
                resumeWithParams(activity);
            }
        } else {
            // activity must be an AppCompatActivity
            PluginContext ctx = new PluginContext();
            ctx.source = getId();
            ctx.status = -1;
            ctx.errorCode = ErrorCode2.UNSUPPORTED_API.getCode();
            PluginRegistry.getInstance().publishResult(ctx, activity, getId());
        }
    }

    @Override
    public Integer getRequestCode() {
        return 0;
    }

    @Override
    public boolean handleActivityResult(Activity activity, int requestCode, Intent result) {
        // Returns false, so no activity result is handled here; the login outcome comes through
        // the launcher callback instead.
        return false;
    }

    @Override
    public void attachActivity(AppCompatActivity activity) {
        loginHandler = createLoginHandler(activity);
    }

    /**
     * perform authorization
     *
     * @param activity  activity
     * @param params    params from caller
     */
    protected abstract void performAuth(Activity activity, Object params);
}
