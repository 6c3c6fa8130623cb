package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

/**
 * The voice quality event. The old reporter fills six measures, the new one seven and the codec and
 * network type; what is not given stays 0 or empty.
 */
data class VodkaVoiceQualityPayload @JvmOverloads constructor(
    @SerializedName("account_id") val accountId: String,
    @SerializedName("channel_id") val channelId: String,
    @SerializedName("region") val region: String,
    @SerializedName("app_key") val appKey: String,
    @SerializedName("connect_time") val connectTime: Long,
    @SerializedName("request_sent_time") val requestSentTime: Long,
    @SerializedName("audio_level") val audioLevel: Float,
    @SerializedName("voice_server_ip") val voiceServerIp: String,
    @SerializedName("voice_server_port") val voiceServerPort: Int,
    @SerializedName("value1") val value1: Double,
    @SerializedName("value2") val value2: Double,
    @SerializedName("value3") val value3: Double,
    @SerializedName("value4") val value4: Double,
    @SerializedName("value5") val value5: Double,
    @SerializedName("value6") val value6: Double,
    @SerializedName("value7") val value7: Double = 0.0,
    @SerializedName("audio_codec") val audioCodec: String = "",
    @SerializedName("voice_net_type") val voiceNetType: String = ""
)
