package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

/**
 * The voice connection event; voiceStatus is a VodkaConnectState value.
 */
data class VodkaVoiceConnectPayload(
    @SerializedName("account_id") val accountId: String,
    @SerializedName("channel_id") val channelId: String,
    @SerializedName("region") val region: String,
    @SerializedName("app_key") val appKey: String,
    @SerializedName("retry_count") val retryCount: Int,
    @SerializedName("voice_server_ip") val voiceServerIp: String,
    @SerializedName("voice_server_port") val voiceServerPort: Int,
    @SerializedName("connect_time") val connectTime: Long,
    @SerializedName("voice_status") val voiceStatus: Int
)
