/*
 * Voice engine events per device and channel: status, loud far-end voice, low own voice and
 * complaints.
 */
package com.FF.voiceengine;

public interface FFVoiceCallBackInterfaceVoiceStatus {
    void onVoiceStatus(String deviceID, String channelID, VoiceStatus status);

    void onFarendHighVoice(String deviceID, String channelID, int type);

    void onSelfLowVoice(String channelID, int type);

    void onHighVoiceComplain(String deviceID, String channelID);
}
