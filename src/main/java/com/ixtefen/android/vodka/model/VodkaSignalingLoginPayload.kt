/*
 * Gson-serializable record of a signaling server login, carrying the server endpoint, retry count,
 * login time and result under snake_case JSON keys. Here loginResult is a String, while the join
 * payload reports its result as an Int.
 */
package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

data class VodkaSignalingLoginPayload(
    @SerializedName("account_id") val accountId: String,
    @SerializedName("channel_id") val channelId: String,
    @SerializedName("region") val region: String,
    @SerializedName("app_key") val appKey: String,
    @SerializedName("signaling_server_ip") val signalingServerIp: String,
    @SerializedName("signaling_server_port") val signalingServerPort: Int,
    @SerializedName("retry_count") val retryCount: Int,
    @SerializedName("login_time") val loginTime: Long,
    @SerializedName("login_result") val loginResult: String
)
