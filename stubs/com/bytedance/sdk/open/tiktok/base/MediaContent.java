// Stand-in for the TikTok OpenSDK's share media holder (com.bytedance.sdk.open.tiktok.base), which no registry serves.
package com.bytedance.sdk.open.tiktok.base;

public class MediaContent {
    public Object mMediaObject;
}
