/*
 * Gson-serializable record of a channel join attempt, in which each property maps to a snake_case
 * JSON key through @SerializedName.
 */
package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

data class VodkaJoinPayload(
    @SerializedName("account_id") val accountId: String,
    @SerializedName("channel_id") val channelId: String,
    @SerializedName("region") val region: String,
    @SerializedName("app_key") val appKey: String,
    @SerializedName("join_result") val joinResult: Int
)
