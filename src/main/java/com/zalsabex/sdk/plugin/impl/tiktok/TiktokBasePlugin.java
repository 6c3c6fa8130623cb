/*
 * Base class for TikTok plugins: it fixes the default result code at 0 and treats every activity
 * result as not handled.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import android.app.Activity;
import android.content.Intent;

import com.zalsabex.sdk.plugin.PluginContext;
import com.zalsabex.sdk.plugin.SdkPlugin;

public abstract class TiktokBasePlugin<T> extends SdkPlugin<T, PluginContext> {

    @Override
    public Integer getDefaultResultCode() {
        return 0;
    }

    @Override
    public boolean handleActivityResult(Activity activity, int requestCode, Intent data) {
        // Returns false for any request code and data.
        return false;
    }
}
