/*
 * Activity that takes the intent TikTok sends back after a share. onCreate creates a TikTokOpenApi
 * and passes it the launching intent, with this activity as the event handler. The SDK then calls
 * onResp with a parsed response or onErrorIntent with the raw intent. Each callback forwards to
 * the share plugin fetched from PluginManager and then finishes the activity.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;
import com.bytedance.sdk.open.tiktok.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.tiktok.common.model.BaseResp;
import com.zalsabex.sdk.plugin.PluginManager;

public class TiktokShareResponseActivity extends Activity implements IApiEventHandler {

    /**
     * Kept for the activity's lifetime; it is set in onCreate and not read anywhere else.
     */
    private TikTokOpenApi shareApi;

    private TiktokSharePlugin getSharePlugin() {
        return (TiktokSharePlugin) PluginManager.getInstance().getPlugin("tiktok.share");
    }

    @Override
    public void onResp(BaseResp resp) {
        getSharePlugin().handleAuthResponse(resp);
        // Finishing here closes the activity right after one callback.
        finish();
    }

    @Override
    public void onErrorIntent(Intent intent) {
        getSharePlugin().handleResponseIntent(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be created before handleIntent, which dispatches to onResp or onErrorIntent on this
        // handler.
        shareApi = TikTokOpenApiFactory.create(this);
        shareApi.handleIntent(getIntent(), this);
    }
}
