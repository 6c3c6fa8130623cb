// Stand-in for the TikTok OpenSDK's share request (com.bytedance.sdk.open.tiktok.share), which no registry serves.
package com.bytedance.sdk.open.tiktok.share;

import com.bytedance.sdk.open.tiktok.base.MediaContent;

public class Share {
    public enum Format {
        DEFAULT, GREEN_SCREEN
    }

    public static class Request {
        public MediaContent mMediaContent;
        public String callerLocalEntry;
        public Format shareFormat = Format.DEFAULT;
    }
}
