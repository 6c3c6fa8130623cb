/*
 * Narrows BasePlugin to two abstract hooks. getDefaultResultCode supplies the request code
 * PluginManager uses to start GGPluginActivity, and activity results reach handleActivityResult
 * through BasePlugin.handleResult and onActivityResult.
 */
package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;

/**
 * A plugin whose request code is its default result code and whose activity results go to
 * handleActivityResult.
 */
public abstract class SdkPlugin<S, T> extends BasePlugin<S, T> {

    public abstract Integer getDefaultResultCode();

    public abstract boolean handleActivityResult(Activity activity, int requestCode, Intent data);

    @Override
    public Integer getRequestCode() {
        return getDefaultResultCode();
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, Intent data) {
        return handleActivityResult(activity, requestCode, data);
    }
}
