/*
 * Reads the TikTok secret for the given context and, when one is present, installs it as the
 * SdkConfig through SdkFactory. Otherwise it only logs a warning and leaves any existing config
 * unchanged.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import android.content.Context;
import android.text.TextUtils;

import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.helper.Logger;

import app.sdk.SdkConfig;
import app.sdk.SdkFactory;

public class TiktokSdkConfig {

    /**
     * Private so the class is used only through its static method.
     */
    private TiktokSdkConfig() {
    }

    public static void initSecretKey(Context context) {
        String secretKey = AccountUtils.getTiktokSecret(context);
        // TextUtils.isEmpty is true for both null and a zero-length string, so either one leads to
        // the warning.
        if (!TextUtils.isEmpty(secretKey)) {
            SdkConfig config = new SdkConfig(secretKey);
            SdkFactory.setConfig(config);
        } else {
            Logger.logWarning("Tiktok Secret Key not found");
        }
    }
}
