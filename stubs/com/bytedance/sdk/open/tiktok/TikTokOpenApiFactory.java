// Stand-in for the TikTok OpenSDK's factory (com.bytedance.sdk.open.tiktok), which no registry serves: keeps the
// configuration it is initialized with and makes the API object for an activity once configured.
package com.bytedance.sdk.open.tiktok;

import android.app.Activity;

import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;

public class TikTokOpenApiFactory {
    private static TikTokOpenConfig config;

    public static boolean init(TikTokOpenConfig openConfig) {
        if (openConfig == null) return false;
        config = openConfig;
        return true;
    }

    public static TikTokOpenApi create(Activity activity) {
        return config == null ? null : new TikTokOpenApi(activity, config);
    }
}
