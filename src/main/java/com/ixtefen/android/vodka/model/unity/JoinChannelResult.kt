/*
 * Join outcome: the channel and its members, plus an inherited result code.
 */
package com.ixtefen.android.vodka.model.unity

data class JoinChannelResult(
    var channelInfo: ChannelInfo,
    var members: List<MemberInfo>,
) : BaseResult()
