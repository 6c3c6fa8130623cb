/*
 * Names of Unity callback methods; each constant's name is sent verbatim as the method to invoke.
 */
package com.ixtefen.android.vodka.model.unity;

public enum MsgType {
    OnConfigResult,
    OnJoinResult,
    OnKickoff,
    OnMemberChange,
    OnChannelError,
    OnStartReconnect,
    OnReconnectResult,
    OnSpeakingStart,
    OnSpeakingStop,
    OnLeaveChannel
}
