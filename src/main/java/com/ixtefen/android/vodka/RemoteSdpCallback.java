/*
 * Logs whether a remote answer from an SDP update was applied; unlike the join path, it changes no
 * state and tells the app nothing.
 */
package com.ixtefen.android.vodka;

import com.zalsabex.sdk.helper.Logger;

import app.call.monitor.WebRtcEngine;

class RemoteSdpCallback implements WebRtcEngine.SdpAnswerCallback {
    final SignalingEventRelay relay;

    RemoteSdpCallback(SignalingEventRelay signalingEventRelay) {
        this.relay = signalingEventRelay;
    }

    @Override
    public void onSuccess() {
        Logger.info("onUpdateSdpResponse: Handled remote SDP successfully");
    }

    @Override
    public void onFailure(String error) {
        Logger.error("onUpdateSdpResponse: Failed to handle remote SDP: %s", error);
    }
}
