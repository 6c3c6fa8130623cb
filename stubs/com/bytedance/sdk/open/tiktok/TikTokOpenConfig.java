// Stand-in for the TikTok OpenSDK's configuration (com.bytedance.sdk.open.tiktok), which no registry serves.
package com.bytedance.sdk.open.tiktok;

public class TikTokOpenConfig {
    public final String clientKey;

    public TikTokOpenConfig(String clientKey) {
        this.clientKey = clientKey;
    }
}
