package com.ixtefen.android.vodka;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VodkaLogLevel;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

import prototcp.Signalingservice;

import com.zalsabex.sdk.helper.Logger;

import app.call.monitor.WebRtcEngine;

import app.signaling.SignalingClient;
import app.signaling.VodkaEventReporter;

import callback.ChannelCallback;
import callback.LoginResultCallback;

import app.voip.util.FileLogger;
import app.voip.util.NetworkExecutor;
import com.ixtefen.android.vodka.model.unity.ChannelType;

/**
 * VodkaSDK is the core class of the Vodka SDK, responsible for:
 * - Initializing the SDK
 * - Logging in to the server
 * - Joining/Leaving channels
 * - Handling WebRTC connections
 * 
 * This class follows the singleton pattern to ensure a single instance of the SDK throughout the app.
 */
@Keep
public class VodkaSDK implements WebRtcEngine.EngineListener {
    /**
     * Lazily created in getInstance and guarded by that method's lock.
     */
    private static VodkaSDK instance;
    private VodkaConfig vodkaConfig;

    private WebRtcEngine webRTCEngine;
    private SignalingClient signalingClient;
    private AudioManager audioManager;
    private String currentChannelId;
    private ChannelCallback channelCallback;

    /**
     * Set by JoinSdpCallback once the remote answer is applied and cleared when onStatusChanged
     * reports the join, so success is reported once per join response.
     */
    private boolean JoinSuccessFlag = false;
    /**
     * Join response kept so onStatusChanged can report its channel id and member list.
     */
    private Signalingservice.JoinChannelResp resp;


    private VodkaSDK() {
        // Private constructor to enforce singleton
    }

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized VodkaSDK getInstance() {
        if (instance == null) {
            instance = new VodkaSDK();
        }
        return instance;
    }

    /**
     * Package-private accessors let the relay and callback classes in this package read and write
     * private state.
     */
    static ChannelCallback channelCallbackOf(VodkaSDK sdk) {
        return sdk.channelCallback;
    }

    static String channelIdOf(VodkaSDK sdk) {
        return sdk.currentChannelId;
    }

    static SignalingClient.SignalingCallback signalingCallbackOf(VodkaSDK sdk) {
        return sdk.signalingCallback;
    }

    static WebRtcEngine webRTCEngineOf(VodkaSDK sdk) {
        return sdk.webRTCEngine;
    }

    static void setJoinFlag(VodkaSDK sdk, boolean joinSuccess) {
        sdk.JoinSuccessFlag = joinSuccess;
    }

    static void setResponse(VodkaSDK sdk, Signalingservice.JoinChannelResp resp) {
        sdk.resp = resp;
    }

    static void setSignalingClientOf(VodkaSDK sdk, SignalingClient signalingClient) {
        sdk.signalingClient = signalingClient;
    }

    /**
     * Returns the current configuration, creating a default one if none was set.
     */
    public VodkaConfig getConfig() {
        if (vodkaConfig == null) {
            // Filled with defaults on demand so callers never get null, even before init.
            vodkaConfig = new VodkaConfig.Builder().build();
        }
        return vodkaConfig;
    }

    public String getCurrentChannelId() {
        return currentChannelId;
    }

    /**
     * Initializes the SDK with the provided context and configuration.
     * 
     * @param context Android Application or Activity context
     * @param vodkaConfig Configuration object; a default one is used when null
     */
    public void init(Context context, VodkaConfig vodkaConfig) {
        if (vodkaConfig == null) {
            vodkaConfig = new VodkaConfig.Builder().build(); // Use builder to create default config
        }
        this.vodkaConfig = vodkaConfig;

        // Only the first init plants a log tree; later calls keep the original log level.
        if (Logger.treeCount() == 0) {
            int aDefault = VodkaLogLevel.Companion.mapVodkaLogLevelToAndroid(vodkaConfig.getLogLevel());
            Logger.plant(new FileLogger(context, aDefault));
            Logger.info("Initializing VodkaSDK with log level: %s", vodkaConfig.getLogLevel());
        }

        // Every init creates a fresh engine, while the audio manager, once obtained, is kept.
        webRTCEngine = new WebRtcEngine(context);
        webRTCEngine.setListener(this);
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Returns the SDK version.
     * 
     * @return The current version of VodkaSDK
     */
    public String getSdkVersion() {
        return "0.1.0";
    }

    /**
     * Logs in to the server with the provided APP ID.
     * 
     * This method first performs HTTP authentication with the server, then initializes
     * the signaling client with the obtained credentials.
     * 
     * @param appID Unique identifier for the application
     * @param verifyCallback Callback to receive login results
     */
    public void login(String appID, LoginResultCallback verifyCallback) {
        // Login runs off the main thread; LoginEventRelay builds the signaling client and posts
        // the result to the main thread.
        NetworkExecutor.runInBackground(() -> VodkaEventReporter.login(appID, new LoginEventRelay(this, verifyCallback)));
    }


    /**
     * Joins a specific voice channel.
     * 
     * @param inRoomId ID of the room to join
     * @param callback Callback to receive the join result
     */
    public void joinRoom(String inRoomId, ChannelCallback callback) {
        // Callback and channel id are stored even before login, but without a signaling client
        // nothing connects.
        this.channelCallback = callback;
        this.currentChannelId = inRoomId;
        if (signalingClient != null) {
            NetworkExecutor.runInBackground(() -> {
                // Connecting starts the chain: onConnected creates the offer, onLocalSdpSetSuccess
                // sends the join, and success is reported from onStatusChanged.
                signalingClient.connectToServer();
            });
        }
        if (audioManager != null) {
            // Communication mode is set even when no connection is attempted; leaveRoom restores
            // normal mode.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    /**
     * Leaves the current voice channel.
     * 
     * This method asks the signaling client to leave and resets the audio mode.
     */
    public void leaveRoom() {
        if (signalingClient != null) {
            // Leaving is confirmed through SignalingEventRelay.onDisconnected, which closes the
            // engine and calls onLeaveRoom.
            signalingClient.leaveRoom();
        }
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Mutes or unmutes a list of users.
     * 
     * @param openIdList List of user IDs to mute
     * @param mute true to mute users, false to unmute them
     */
    public void muteUser(List<String> openIdList, boolean mute) {
        if (signalingClient == null) {
            Logger.warn("Signaling client is null, cannot mute/unmute users");
            return;
        }
        if (mute) {
            signalingClient.muteChannel(openIdList);
        } else {
            signalingClient.unmuteChannel(openIdList);
        }
    }

    /**
     * Sets the receiving status for a list of users.
     * 
     * @param openIdList List of user IDs to set receiving status for
     * @param receiving true to receive messages from these users, false to ignore them
     */
    public void setVoiceReceivers(List<String> openIdList, boolean receiving) {
        if (signalingClient == null) {
            Logger.warn("Signaling client is null, cannot set voice receivers");
            return;
        }
        signalingClient.setReceivers(openIdList, receiving);
    }

    /**
     * Reports a list of users.
     * 
     * @param openIdList List of user IDs to report
     * @param reason Reason for the report
     */
    public void reportUser(List<String> openIdList, String reason) {
        if (signalingClient == null) {
            Logger.warn("Signaling client is null, cannot report users");
            return;
        }
        signalingClient.reportChannel(openIdList);
    }

    /**
     * Enables or disables the microphone.
     * 
     * This method controls the local microphone state and notifies the signaling server;
     * disabling the microphone also ends the local speaking state.
     * 
     * @param enable true to enable the microphone, false to disable it
     */
    public void micControl(boolean enable) {
        Logger.info("Set microphone enabled: %b", enable);
        // Both an engine and a running peer connection are required; otherwise nothing changes and
        // nothing is sent.
        if (webRTCEngine == null || !webRTCEngine.isRunning()) {
            Logger.warn("Peer connection is not active, cannot change microphone state");
            return;
        }

        webRTCEngine.setMicrophoneEnabled(enable);
        if (signalingClient != null) {
            // Server state is sent only once logged in; the local microphone change above applies
            // regardless.
            signalingClient.sendMicrophoneState2(enable);
            if (!enable) {
                // When microphone is turned off, send an event indicating the user has stopped speaking
                onSpeakingStop();
            }
        }
    }

    /**
     * Enables or disables the speakerphone.
     * 
     * This method controls whether audio is routed to the device's loudspeaker
     * or its earpiece.
     * 
     * @param enable true to enable the speakerphone, false to use the earpiece
     */
    public void setSpeakerphoneOn(boolean enable) {
        Logger.info("Set speakerphone on: %b", enable);
        if (audioManager == null) {
            Logger.debug("AudioManager is null, cannot set speakerphone state");
            return;
        }
        // Errors are logged and swallowed; callers are not told that routing failed.
        try {
            audioManager.setSpeakerphoneOn(enable);
            Logger.info("Speakerphone set to: %b successfully", enable);
        } catch (SecurityException e) {
            Logger.error(e, "Permission denied for audio routing");
        } catch (Exception e) {
            Logger.error(e, "Failed to set speakerphone");
        }
    }

    /**
     * Checks if the speakerphone is currently enabled.
     * 
     * @return true if the speakerphone is enabled, false otherwise
     */
    public boolean isSpeakerphoneOn() {
        if (audioManager == null) {
            Logger.debug("AudioManager is null, cannot get speakerphone state");
            return false;
        }

        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Checks if the WebRTC microphone is currently enabled.
     * 
     * @return true if the WebRTC microphone is enabled, false otherwise
     */
    public boolean isWebRTCMicrophoneEnabled() {
        // False before init as well as when no call is active.
        return webRTCEngine != null && webRTCEngine.isCallActive();
    }

    /**
     * Sets the play volume of the SDK.
     * 
     * This method controls the volume of incoming audio.
     * 
     * @param volume playback volume passed to the WebRTC engine
     */
    public void setPlayVolume(float volume) {
        if (webRTCEngine != null) {
            webRTCEngine.setRemoteVolume(volume);
        }
    }

    /**
     * Receives events from the signaling server.
     */
    private final SignalingClient.SignalingCallback signalingCallback = new SignalingEventRelay(this);

    /**
     * Called once the local SDP has been set; sends it to the signaling server
     * either as an update or as a join request.
     */
    @Override
    public void onLocalSdpSetSuccess(SessionDescription description, boolean isUpdate) {
        // Sent off the main thread; isUpdate selects renegotiation versus the initial join with
        // the stored channel id.
        NetworkExecutor.runInBackground(() -> {
            if (isUpdate) {
                signalingClient.sendOffer(description);
            } else {
                signalingClient.joinChannel(currentChannelId, description, true, ChannelType.SFU);
            }
        });
    }

    @Override
    public void onLocalSdpCreateFailure(String msg) {
        // Failures creating or setting the local SDP surface as join failures, each with its own
        // error code.
        if (channelCallback != null) {
            NetworkExecutor.runOnMainThread(() -> {
                channelCallback.onJoinError(ErrorCode.JOIN_CHANNEL_LOCAL_SDP_CREATE_FAILED.getCode(), "Failed to create local SDP: " + msg);
            });
        }
    }

    @Override
    public void onLocalSdpSetFailure(String msg) {
        if (channelCallback != null) {
            NetworkExecutor.runOnMainThread(() -> {
                channelCallback.onJoinError(ErrorCode.JOIN_CHANNEL_LOCAL_SDP_SET_FAILED.getCode(), "Failed to set local SDP: " + msg);
            });
        }
    }

    @Override
    public void onAddRemoteStream(MediaStream stream) {
    }
    @Override
    public void onRemoveRemoteStream() {
    }
    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Send local ICE candidate to remote party through signaling server
        signalingClient.queueIceCandidate(candidate);
    }

    public void onAddLocalStream(MediaStream stream) {
    }

    public void onRemoveLocalStream(MediaStream stream) {
    }

    @Override
    public void onStatusChanged(String newStatus) {
        // Status strings are compared exactly; TextUtils.equals also tolerates a null status.
        Logger.info("WebRTC status changed: %s", newStatus);
        // Report the join once the connection is up after a successful join response
        if (TextUtils.equals(newStatus, "CONNECTED") && JoinSuccessFlag) {
            // Once SDP negotiation is completed return channel id to user
            JoinSuccessFlag = false;
            if (signalingClient != null && signalingClient.isReconnecting()) {
                signalingClient.onReconnectSuccess();
            }
            Logger.info("Joined room successfully, channelId: %s, members: %s", resp.getChannelId(), resp.getChannelInfo().getAccountIdsList());
            NetworkExecutor.runOnMainThread(() -> {
                if (channelCallback != null) {
                    channelCallback.onJoinResult(resp.getChannelId(), resp.getChannelInfo().getAccountIdsList());
                }
            });
        } else if (TextUtils.equals(newStatus, "FAILED")) {
            // If the WebRTC connection fails, ask the signaling client to reconnect
            if (signalingClient != null) {
                // Recovery is left to the signaling client; progress comes back through
                // onReconnecting and onReconnectResult.
                signalingClient.triggerReconnect();
            }
        }
    }

    @Override
    public void onSpeakingStart() {
        // When local user starts speaking, send a message to the server
        if (signalingClient != null) {
            // Speaking state goes to the server first, then to the app callback on the main
            // thread.
            signalingClient.syncSpeakingStatus2(true);
        }
        if (channelCallback != null) {
            NetworkExecutor.runOnMainThread(channelCallback::onSpeakingStart);
        }
    }

    @Override
    public void onSpeakingStop() {
        if (signalingClient != null) {
            // When local user stops speaking, send a message to the server
            signalingClient.syncSpeakingStatus2(false);
        }
        if (channelCallback != null) {
            NetworkExecutor.runOnMainThread(channelCallback::onSpeakingStop);
        }
    }
}
