/*
 * Receives the outcome of applying the remote answer from a join response. On success it records
 * the join flag and the response on the SDK, which reports the join to the app only once WebRTC
 * reaches CONNECTED. On failure it reports a remote-SDP error to the channel callback on the main
 * thread.
 */
package com.ixtefen.android.vodka;

import com.ixtefen.android.vodka.model.ErrorCode;

import prototcp.Signalingservice;

import app.call.monitor.WebRtcEngine;

import app.voip.util.NetworkExecutor;

class JoinSdpCallback implements WebRtcEngine.SdpAnswerCallback {
    final SignalingEventRelay relay;
    final Signalingservice.JoinChannelResp resp;

    JoinSdpCallback(SignalingEventRelay signalingEventRelay, Signalingservice.JoinChannelResp joinChannelResp) {
        this.relay = signalingEventRelay;
        this.resp = joinChannelResp;
    }

    @Override
    public void onSuccess() {
        VodkaSDK.setJoinFlag(relay.sdk, true);
        VodkaSDK.setResponse(relay.sdk, resp);
    }

    @Override
    public void onFailure(String error) {
        NetworkExecutor.runOnMainThread(() -> {
            if (VodkaSDK.channelCallbackOf(relay.sdk) != null) {
                VodkaSDK.channelCallbackOf(relay.sdk).onJoinError(ErrorCode.JOIN_CHANNEL_REMOTE_SDP_SET_FAILED.getCode(), error);
            }
        });
    }
}
