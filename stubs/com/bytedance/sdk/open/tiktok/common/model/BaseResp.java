// Stand-in for the TikTok OpenSDK's response (com.bytedance.sdk.open.tiktok.common.model), which no registry serves.
package com.bytedance.sdk.open.tiktok.common.model;

public class BaseResp {
    public int errorCode;
    public String errorMsg;

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
