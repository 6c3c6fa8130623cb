package com.zalsabex.sdk.plugin.impl.tiktok;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalsabex.sdk.plugin.PluginRegistry;

import app.sdk.SdkFactory;
import tiktokclient.TiktokApiClient;
import tiktoklistener.ResultListener;
import tiktokresult.ResultParams;
import tiktokresult.TiktokCancelResult;

/**
 * This is the redirect target named in the share request. It lets the client parse the returned
 * intent, forwards the outcome to the registered share plugin, then finishes.
 */
public class TiktokShareResponseActivity extends Activity implements ResultListener {

    private TiktokApiClient shareApi;

    private TiktokSharePlugin getSharePlugin() {
        // The registry must hold a TiktokSharePlugin under "tiktok.share", otherwise the cast or
        // the later call fails.
        return (TiktokSharePlugin) PluginRegistry.getInstance().getPlugin("tiktok.share");
    }

    @Override
    public void onShareResult(ResultParams resultParams) {
        getSharePlugin().handleShareResult(resultParams);
        finish();
    }

    @Override
    public void onShareCancel(TiktokCancelResult tiktokCancelResult) {

    }

    @Override
    public void onShareIntent(Intent intent) {
        getSharePlugin().handleResponseIntent(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareApi = SdkFactory.createWidget(this);
        shareApi.handleIntent(getIntent(), this);
    }
}
