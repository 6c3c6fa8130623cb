/*
 * Bridges signaling-client events to the WebRTC engine and to the app's ChannelCallback held by
 * the SDK. A join runs through it: onTcpReady creates the peer connection and offer, and
 * onJoinResult applies the server's answer. Remote ICE candidates are added as they arrive, and
 * onDisconnected closes the engine and reports the leave. App notifications are always posted to
 * the main thread, and the callback is read from the SDK on each event, so it reflects whatever
 * joinRoom last set.
 */
package com.ixtefen.android.vodka;

import android.text.TextUtils;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.MemberEventType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;

import java.util.List;

import org.webrtc.IceCandidate;

import prototcp.Signalingservice;

import com.zalsabex.sdk.helper.Logger;

import app.signaling.SignalingClient;

import callback.ChannelCallback;

import app.voip.util.NetworkExecutor;

class SignalingEventRelay implements SignalingClient.SignalingCallback {
    final VodkaSDK sdk;

    SignalingEventRelay(VodkaSDK vodkaSDK) {
        this.sdk = vodkaSDK;
    }

    @Override
    public void onReconnectResult(ReconnectResult reconnectResult) {
        // The callback is checked here but fetched again when the posted task runs.
        if (VodkaSDK.channelCallbackOf(sdk) != null) {
            NetworkExecutor.runOnMainThread(() -> VodkaSDK.channelCallbackOf(sdk).onReconnect(reconnectResult));
        }
    }

    @Override
    public void onReconnectStart() {
        if (VodkaSDK.channelCallbackOf(sdk) != null) {
            // Captured first so the method reference binds to this instance.
            ChannelCallback channelCallback = VodkaSDK.channelCallbackOf(sdk);
            NetworkExecutor.runOnMainThread(channelCallback::onStartReconnect);
        }
    }

    @Override
    public void onAccountError(int error, String msg) {
        Logger.info("Kicked off from room, errorCode: %d, message: %s", error, msg);
        if (VodkaSDK.channelCallbackOf(sdk) != null) {
            NetworkExecutor.runOnMainThread(() -> VodkaSDK.channelCallbackOf(sdk).onKickoff(error, msg));
        }
    }

    @Override
    public void onJoinResult(BaseResult baseResult, Signalingservice.JoinChannelResp resp) {
        Logger.info("Received join room response: %s", baseResult.getResultCode());
        // A failed join stops here without touching the engine, and the app gets the server's code
        // and message.
        if (baseResult.getResultCode() != ErrorCode.SUCCESS.getCode()) {
            NetworkExecutor.runOnMainThread(() -> {
                if (VodkaSDK.channelCallbackOf(sdk) != null) {
                    VodkaSDK.channelCallbackOf(sdk).onJoinError(baseResult.getResultCode(), baseResult.getMessage());
                }
            });
            return;
        }

        // Success is not reported yet: JoinSdpCallback marks the join, and the SDK reports it when
        // the connection reaches CONNECTED.
        VodkaSDK.webRTCEngineOf(sdk).setRemoteAnswer(resp.getAnswer().getSdp(), new JoinSdpCallback(this, resp));
    }

    @Override
    public void onTcpError(ErrorCode error, String msg) {
        // TCP failures reach the app as join errors, not through onError.
        NetworkExecutor.runOnMainThread(() -> {
            if (VodkaSDK.channelCallbackOf(sdk) != null) {
                VodkaSDK.channelCallbackOf(sdk).onJoinError(error.getCode(), msg);
            }
        });
    }

    @Override
    public void onOtherJoined(String accountId, String platform) {
        if (VodkaSDK.channelCallbackOf(sdk) != null) {
            NetworkExecutor.runOnMainThread(() -> VodkaSDK.channelCallbackOf(sdk).onMemberChange(accountId, MemberEventType.JOIN));
        }
    }

    @Override
    public void onMemberLeft(String openId, int i) {
        NetworkExecutor.runOnMainThread(() -> {
            if (VodkaSDK.channelCallbackOf(sdk) != null) {
                VodkaSDK.channelCallbackOf(sdk).onMemberChange(openId, MemberEventType.LEAVE);
            }
        });
    }

    @Override
    public void onSpeakingChanged(String openId, boolean speaking) {
        // Mapped before posting: true gives START_SPEAKING, false gives STOP_SPEAKING.
        MemberEventType speakingType = speaking ? MemberEventType.START_SPEAKING : MemberEventType.STOP_SPEAKING;
        NetworkExecutor.runOnMainThread(() -> {
            if (VodkaSDK.channelCallbackOf(sdk) != null) {
                VodkaSDK.channelCallbackOf(sdk).onMemberChange(openId, speakingType);
            }
        });
    }

    @Override
    public void onMuted(List mutedList) {
    }

    @Override
    public void onUnmuted(List unmutedList) {
    }

    @Override
    public void onTcpReady() {
        // The peer connection must exist before an offer is created on it; once the local SDP is
        // set, the SDK sends it to the server.
        VodkaSDK.webRTCEngineOf(sdk).createPeerConnection();
        VodkaSDK.webRTCEngineOf(sdk).createOffer(false);
    }

    @Override
    public void onDisconnected() {
        Logger.info("Left the room");
        // The engine is closed before the app hears of the leave, and this step is skipped when
        // init never created one.
        if (VodkaSDK.webRTCEngineOf(sdk) != null) {
            VodkaSDK.webRTCEngineOf(sdk).close();
        }
        if (VodkaSDK.channelCallbackOf(sdk) != null) {
            NetworkExecutor.runOnMainThread(() -> VodkaSDK.channelCallbackOf(sdk).onLeaveChannel(VodkaSDK.channelIdOf(sdk)));
        }
    }

    @Override
    public void onError(ErrorCode error, String msg) {
        if (VodkaSDK.channelCallbackOf(sdk) != null) {
            NetworkExecutor.runOnMainThread(() -> VodkaSDK.channelCallbackOf(sdk).onError(error.getCode(), msg));
        }
    }

    @Override
    public void onSdpUpdated(Signalingservice.UpdateSDPResp resp) {
        // Applies a renegotiated answer; RemoteSdpCallback only logs the outcome.
        VodkaSDK.webRTCEngineOf(sdk).setRemoteAnswer(resp.getAnswer().getSdp(), new RemoteSdpCallback(this));
    }

    @Override
    public void onRemoteIceCandidate(IceCandidate candidate) {
        // Drops candidates that lack a media id, have a negative m-line index or have empty SDP
        // text. For example, sdpMLineIndex -1 is logged and ignored instead of reaching the
        // engine.
        if (TextUtils.isEmpty(candidate.sdpMid) || candidate.sdpMLineIndex < 0 || TextUtils.isEmpty(candidate.sdp)) {
            Logger.error("Invalid ICE candidate received: sdpMid=%s, sdpMLineIndex=%d, sdp=%s",
                    candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
            return;
        }
        VodkaSDK.webRTCEngineOf(sdk).addRemoteIceCandidate(candidate);
    }

    @Override
    public void onConnectionReset() {
    }

    @Override
    public void onReportReceived(String reporter) {
    }

    @Override
    public void onServerSdpUpdate(Signalingservice.UpdateSDPReq sdp) {
    }

    @Override
    public void onSdpUpdateFailed(ErrorCode code, String message) {
        // Only logged; the app is not told.
        Logger.error("onUpdateSdpResponse: %s", message);
    }
}
