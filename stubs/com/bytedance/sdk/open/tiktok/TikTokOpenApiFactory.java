// Stand-in for the TikTok OpenSDK's factory (com.bytedance.sdk.open.tiktok), which no registry serves: keeps the
// configuration it is initialized with.
package com.bytedance.sdk.open.tiktok;

public class TikTokOpenApiFactory {
    private static TikTokOpenConfig config;

    public static boolean init(TikTokOpenConfig openConfig) {
        if (openConfig == null) return false;
        config = openConfig;
        return true;
    }
}
