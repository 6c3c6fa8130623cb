/*
 * start parks the caller's callback in a static slot and opens this activity with the platform
 * number; onCreate runs the sign-in for that platform, then delivers its result on the UI thread
 * and finishes.
 */
package com.zalsabex.sdk.sns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import com.zalsabex.sdk.SdkFacade;

import plugin.PluginResult;

/**
 * Hosts the web sign-in that links a social profile: opens it in a Custom Tab through
 * SocialLinkLauncher and receives the gop&lt;appId&gt;://auth/ redirect as a new intent.
 */
public class SocialMediaProfileAuthActivity extends ComponentActivity {
    private static final String EXTRA_PLATFORM = "platform";
    /**
     * Holds only the callback of the latest start call; a newer start replaces it.
     */
    private static SdkFacade.PluginCallback<PluginResult> pendingCallback;

    public static void start(Activity activity, int platform, SdkFacade.PluginCallback<PluginResult> callback) {
        pendingCallback = callback;
        activity.startActivity(new Intent(activity, SocialMediaProfileAuthActivity.class).putExtra(EXTRA_PLATFORM, platform));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SdkFacade.PluginCallback<PluginResult> callback = pendingCallback;
        new SocialLinkLauncher(this, result -> runOnUiThread(() -> {
            // The result reaches the callback only if no later start has replaced it, and at most
            // once, since the slot is cleared first.
            if (callback != null && pendingCallback == callback) {
                pendingCallback = null;
                callback.onPluginResult(result);
            }
            finish();
        })).start(getIntent().getIntExtra(EXTRA_PLATFORM, 0));
    }
}
