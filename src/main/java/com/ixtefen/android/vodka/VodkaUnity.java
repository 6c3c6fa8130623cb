/*
 * Bridges a Unity game to VodkaSDK voice chat: static methods called from the game configure and
 * log in, join or leave a channel, and control mic, speaker, muting, volume and voice receivers,
 * while results and channel events go back to the game as JSON messages. Configure must run first,
 * since it stores UnityPlayer.currentActivity in gameActivity, and JoinChannel and MicControl
 * report an INTERNAL_ERROR result instead of proceeding while that field is null. Every outgoing
 * message passes through sendToGame, which names the Unity method after the MsgType constant and
 * serializes the payload with one shared Gson instance.
 */
package com.ixtefen.android.vodka;

import com.zalsabex.sdk.helper.Logger;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ChannelInfo;
import com.ixtefen.android.vodka.model.unity.JoinChannelResult;
import com.ixtefen.android.vodka.model.unity.MemberChangedEvent;
import com.ixtefen.android.vodka.model.unity.MemberEventType;
import com.ixtefen.android.vodka.model.unity.MemberInfo;
import com.ixtefen.android.vodka.model.unity.MsgType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import callback.ChannelCallback;
import app.voip.util.MicrophoneChecker;

@Keep
public class VodkaUnity {

    /**
     * Request code attached to the RECORD_AUDIO permission request made by CheckAndJoinChannel.
     */
    public static final int PERMISSION_REQUEST_CODE = 198;

    private static Gson gson = new Gson();
    /**
     * Set by Configure from UnityPlayer.currentActivity and null until then; the null checks in
     * JoinChannel and MicControl depend on it.
     */
    public static Activity gameActivity = null;

    /**
     * Requests the microphone permission if missing, otherwise joins the channel.
     */
    public static void CheckAndJoinChannel(String channelId) {
        boolean havePermission = ContextCompat.checkSelfPermission(gameActivity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        // When permission is missing, this branch only shows the system request and returns
        // without joining.
        if (!havePermission) {
            ActivityCompat.requestPermissions(gameActivity, new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSION_REQUEST_CODE);
        } else {
            JoinChannel(channelId);
        }
    }

    /**
     * Looks up the activity, then initialises the SDK, then logs in, in that order; the code and
     * message from the login callback are relayed unchanged to the game as OnConfigResult.
     */
    public static void Configure(String gameId, String channelVersion, String userId, VodkaConfig vodkaConfig) {
        gameActivity = UnityPlayer.currentActivity;

        if (gameActivity == null) {
            Logger.error("VodkaUnity.init: gameActivity is null");
            sendToGame(MsgType.OnConfigResult, new BaseResult(ErrorCode.INTERNAL_ERROR.getCode(),
                    "Game activity is null"));
            return;
        }

        VodkaSDK.getInstance().init(gameActivity, vodkaConfig);

        VodkaSDK.getInstance().login(userId, (code, message) -> {
            sendToGame(MsgType.OnConfigResult, new BaseResult(code, message));
        });

    }

    public static void JoinChannel(String channelId) {
        if (gameActivity == null) {
            Logger.error("VodkaUnity JoinChannel: gameActivity is null, please call Configure first");
            sendToGame(MsgType.OnJoinResult, new BaseResult(ErrorCode.INTERNAL_ERROR.getCode(),
                    "Game activity is null, please call Configure first"));
            return;
        }

        Logger.info("VodkaUnity JoinChannel:  microphone usable=%s", MicrophoneChecker.isMicrophoneAvailable(gameActivity));

        // Each channel callback converts SDK data into a model object and forwards it under a
        // matching MsgType; join success and join failure both use OnJoinResult, with a
        // JoinChannelResult or a BaseResult payload, so the game tells them apart by the JSON
        // shape.
        VodkaSDK.getInstance().joinRoom(channelId, new ChannelCallback() {

            @Override
            public void onStartReconnect() {
                VodkaUnity.forwardToGame(MsgType.OnStartReconnect, new BaseResult(0, "Start Reconnect"));
            }

            @Override
            public void onReconnect(ReconnectResult result) {
                VodkaUnity.forwardToGame(MsgType.OnReconnectResult, result);
            }

            @Override
            public void onKickoff(int code, String message) {
                VodkaUnity.forwardToGame(MsgType.OnKickoff, new BaseResult(code, message));
            }

            @Override
            public void onSpeakingStart() {
                VodkaUnity.forwardToGame(MsgType.OnSpeakingStart, new BaseResult());
            }

            @Override
            public void onSpeakingStop() {
                VodkaUnity.forwardToGame(MsgType.OnSpeakingStop, new BaseResult());
            }

            @Override
            public void onMemberChange(String userId, MemberEventType memberEventType) {
                String channelId = "";
                // Only JOIN and LEAVE events look up the current channel id; other event types
                // send the member change without one.
                if (memberEventType == MemberEventType.JOIN || memberEventType == MemberEventType.LEAVE) {
                    channelId = VodkaSDK.getInstance().getCurrentChannelId();
                }
                MemberChangedEvent memberChangedEvent = new MemberChangedEvent(channelId,
                        new MemberInfo(userId), memberEventType.getValue());
                VodkaUnity.forwardToGame(MsgType.OnMemberChange, memberChangedEvent);
            }

            @Override
            public void onJoinResult(String channelId, List<String> memberIdList) {
                // Wraps each member id in a MemberInfo, e.g. ids [a, b] become two MemberInfo
                // entries in a JoinChannelResult for channelId.
                List<MemberInfo> memberInfos = new ArrayList<>();
                for (String memberId : memberIdList) {
                    memberInfos.add(new MemberInfo(memberId));
                }
                JoinChannelResult joinChannelResult = new JoinChannelResult(new ChannelInfo(channelId), memberInfos);
                VodkaUnity.forwardToGame(MsgType.OnJoinResult, joinChannelResult);
            }

            @Override
            public void onLeaveChannel(String channelId) {
                // The payload is the bare channel id string, so Gson sends it as a JSON string
                // rather than an object.
                VodkaUnity.forwardToGame(MsgType.OnLeaveChannel, channelId);
            }

            @Override
            public void onJoinError(int code, String message) {
                VodkaUnity.forwardToGame(MsgType.OnJoinResult, new BaseResult(code, message));
            }

            @Override
            public void onError(int code, String message) {
                Logger.error("VodkaUnity Error occurred: " + code + ", message: " + message);
                VodkaUnity.forwardToGame(MsgType.OnChannelError, new BaseResult(code, message));
            }
        });


    }

    static void forwardToGame(MsgType msgType, Object object) {
        sendToGame(msgType, object);
    }

    public static void LeaveChannel() {
        Logger.debug("VodkaUnity LeaveChannel");
        VodkaSDK.getInstance().leaveRoom();
    }


    public static void MicControl(boolean isOpen) {
        if (gameActivity == null) {
            Logger.error("VodkaUnity MicControl: gameActivity is null, please call Configure first");
            sendToGame(MsgType.OnJoinResult, new BaseResult(ErrorCode.INTERNAL_ERROR.getCode(),
                    "Game activity is null, please call Configure first"));
            return;
        }
        Logger.debug("VodkaUnity MicControl: enable=%s", isOpen);
        VodkaSDK.getInstance().micControl(isOpen);
        // Logs microphone availability as reported by MicrophoneChecker after the SDK call.
        Logger.info("VodkaUnity MicControl: microphone usable=%s", MicrophoneChecker.isMicrophoneAvailable(gameActivity));
    }

    public static void SpeakerControl(boolean isOn) {
        Logger.debug("VodkaUnity SpeakerControl: enable=%s", isOn);
        VodkaSDK.getInstance().setSpeakerphoneOn(isOn);
    }

    public static void MuteOther(boolean isMute, String[] userIds) {
        Logger.debug("VodkaUnity MuteUser: mute=%s, userIds=%s", isMute, Arrays.toString(userIds));
        // Arrays.asList wraps userIds as a fixed-size list view; a null array throws
        // NullPointerException before the SDK is called.
        VodkaSDK.getInstance().muteUser(Arrays.asList(userIds), isMute);
    }

    public static void SetPlayVolume(float volume) {
        Logger.debug("VodkaUnity setPlayVolume: volume=%s", volume);
        VodkaSDK.getInstance().setPlayVolume(volume);
    }

    public static void SetVoiceReceivers(boolean isReceiverAll, String[] receivers) {
        Logger.debug("VodkaUnity setReceivers: isAll=%s, userIds=%s", isReceiverAll, Arrays.toString(receivers));
        // As in MuteOther, receivers must be non-null for Arrays.asList to build the list.
        VodkaSDK.getInstance().setVoiceReceivers(Arrays.asList(receivers), isReceiverAll);
    }


    /**
     * The Unity method name is the constant's name, e.g. MsgType.OnKickoff invokes a method called
     * OnKickoff.
     */
    private static void sendToGame(MsgType msgType, Object object) {
        sendToUnity(msgType.name(), object);
    }

    private static void sendToUnity(String unityMsg, Object object) {
        String msgInJson = gson.toJson(object);
        Logger.debug("@UnityMessage.sendToUnity(): %s: %s", unityMsg, msgInJson);
        // Delivers msgInJson to method unityMsg on the Unity GameObject named VodkaHandler, which
        // must exist in the scene for the message to arrive.
        UnityPlayer.UnitySendMessage("VodkaHandler", unityMsg, msgInJson);
    }

}
