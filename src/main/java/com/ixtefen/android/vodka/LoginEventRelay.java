/*
 * Turns the server's login outcome into SDK state and an app callback. On success it builds
 * network configs from the login response and installs a new SignalingClient with the returned
 * address, port and token; joinRoom needs that client before it can connect. Either way, the
 * optional result callback runs on the main thread.
 */
package com.ixtefen.android.vodka;

import com.zalsabex.sdk.helper.Logger;

import com.ixtefen.android.vodka.model.ErrorCode;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import renviro.Http;

import app.signaling.SignalingClient;
import app.signaling.VodkaEventReporter;

import callback.LoginResultCallback;

import app.voip.util.NetworkExecutor;

class LoginEventRelay implements VodkaEventReporter.LoginCallback {
    final VodkaSDK sdk;
    final LoginResultCallback callback;

    LoginEventRelay(VodkaSDK vodkaSDK, LoginResultCallback loginResultCallback) {
        this.sdk = vodkaSDK;
        this.callback = loginResultCallback;
    }

    @Override
    public void onSuccess(String address, int port, Http.CSMajorLoginResp loginResp) {
        String token = loginResp.getToken();
        VodkaNetConfigs configs = new VodkaNetConfigs();
        configs.updateData(loginResp);
        // Any earlier signaling client on the SDK is replaced by this one.
        VodkaSDK.setSignalingClientOf(sdk, new SignalingClient(address, port, token, configs, VodkaSDK.signalingCallbackOf(sdk), null, null));
        Logger.info("Init successful, signaling service address: %s, port: %d", address, port);
        if (callback != null) {
            NetworkExecutor.runOnMainThread(() -> callback.onResult(ErrorCode.SUCCESS.getCode(), "Init successful"));
        }
    }

    @Override
    public void onError(int code, String msg) {
        Logger.error("Init failed: %s", msg);
        if (callback != null) {
            // The server's code is passed through unchanged; only the message gains a prefix.
            NetworkExecutor.runOnMainThread(() -> callback.onResult(code, "Init failed: " + msg));
        }
    }
}
