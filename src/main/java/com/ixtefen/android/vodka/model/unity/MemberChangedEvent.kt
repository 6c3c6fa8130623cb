/*
 * Describes a member change in a channel; eventType carries a MemberEventType value.
 */
package com.ixtefen.android.vodka.model.unity

class MemberChangedEvent(
    var channelID: String = "",
    var member: MemberInfo,
    var eventType: Int,
)
