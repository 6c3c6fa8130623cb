/*
 * Carries the same events as FFVoiceCallBackInterfaceVoiceStatus, except that status arrives as
 * FFVoiceStatusDataForUnity.
 */
package com.FF.voiceengine;

public interface FFVoiceCallBackInterfaceVoiceStatusForUnity {
    void onVoiceStatus(String deviceID, String channelID, FFVoiceStatusDataForUnity status);

    void onFarendHighVoice(String deviceID, String channelID, int type);

    void onSelfLowVoice(String channelID, int type);

    void onHighVoiceComplain(String deviceID, String channelID);
}
