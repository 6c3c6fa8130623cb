/*
 * Identifies a channel by its ID, which is empty by default.
 */
package com.ixtefen.android.vodka.model.unity

data class ChannelInfo(
    var channelID: String = "",
)
