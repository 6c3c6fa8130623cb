/*
 * Relays voice-status events to whichever listener the app registered in these public static
 * fields, preferring mCallbackVoiceStatus over the Unity listener when both are set. With neither
 * set, each event is silently dropped. One registration serves all four event kinds until it is
 * replaced.
 */
package com.FF.voiceengine;

public class IFFVoiceStatusCallback {
	public static FFVoiceCallBackInterfaceVoiceStatus mCallbackVoiceStatus = null;
	public static FFVoiceCallBackInterfaceVoiceStatusForUnity mCallbackVoiceStatusForUntiy = null;
	public static void onVoiceStatus(String deviceID, String channelID, VoiceStatus status) {
		if (mCallbackVoiceStatus != null) {
			mCallbackVoiceStatus.onVoiceStatus(deviceID, channelID,status);
		}
		else if (mCallbackVoiceStatusForUntiy != null) {
			// The Unity listener receives a FFVoiceStatusDataForUnity built from the volumeLevel,
			// hasEcho and hasHowl fields of status, not the VoiceStatus object itself.
			mCallbackVoiceStatusForUntiy.onVoiceStatus(deviceID, channelID, new FFVoiceStatusDataForUnity(status.volumeLevel, status.hasEcho, status.hasHowl));
		}
	}

	//收听音量过高
   	public static void onFarendHighVoice(String deviceID, String channelID, int type) { 
   	    if(mCallbackVoiceStatus != null) {
   	        mCallbackVoiceStatus.onFarendHighVoice(deviceID, channelID, type);
   	    }
		else if (mCallbackVoiceStatusForUntiy != null) {
			mCallbackVoiceStatusForUntiy.onFarendHighVoice(deviceID, channelID, type);
		}
   	} 


	//本端音量过低
	public static void onSelfLowVoice(String channelID, int type) {
		if (mCallbackVoiceStatus != null) {
			mCallbackVoiceStatus.onSelfLowVoice(channelID, type);
		}
		else if (mCallbackVoiceStatusForUntiy != null) {
			mCallbackVoiceStatusForUntiy.onSelfLowVoice(channelID, type);
		}
	}
	
	public static void onHighVoiceComplain(String deviceID, String channelID) { 
   	    if(mCallbackVoiceStatus != null) {
   	        mCallbackVoiceStatus.onHighVoiceComplain(deviceID, channelID);
   	    }
		else if (mCallbackVoiceStatusForUntiy != null) {
			mCallbackVoiceStatusForUntiy.onHighVoiceComplain(deviceID, channelID);
		}
   	} 
   	
}
