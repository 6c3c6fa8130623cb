/*
 * Sets up the TikTok Open SDK with the secret read through AccountUtils. With no secret it only
 * logs a warning, and TiktokSharePlugin treats a null API from the factory as this unconfigured
 * case.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.TikTokOpenConfig;

import android.content.Context;
import android.text.TextUtils;

import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.helper.Logger;

public class TiktokInitHelper {
    private TiktokInitHelper() {
        // NO OP
    }

    public static void initialize(Context context) {

        String tiktokSecret = AccountUtils.getTiktokSecret(context);
        if (!TextUtils.isEmpty(tiktokSecret)) {
            TikTokOpenConfig config = new TikTokOpenConfig(tiktokSecret);
            TikTokOpenApiFactory.init(config);
        } else {
            Logger.warn("Tiktok Secret Key not found");
        }
    }
}
