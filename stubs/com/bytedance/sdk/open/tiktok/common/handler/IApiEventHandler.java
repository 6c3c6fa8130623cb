// Stand-in for the TikTok OpenSDK's result handler (com.bytedance.sdk.open.tiktok.common.handler), which no registry
// serves.
package com.bytedance.sdk.open.tiktok.common.handler;

import android.content.Intent;

import com.bytedance.sdk.open.tiktok.common.model.BaseResp;

public interface IApiEventHandler {
    void onResp(BaseResp resp);

    void onErrorIntent(Intent intent);
}
