package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

/**
 * The login event: who logged in where, from which device, how long it took and the HTTP code.
 */
data class VodkaAuthPayload(
    @SerializedName("account_id") val accountId: String,
    @SerializedName("region") val region: String,
    @SerializedName("app_key") val appKey: String,
    @SerializedName("sdk_version") val sdkVersion: String,
    @SerializedName("os") val os: String,
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("device_model") val deviceModel: String,
    @SerializedName("server_url") val serverUrl: String,
    @SerializedName("login_time") val loginTime: Long,
    @SerializedName("login_result") val loginResult: String,
    @SerializedName("cpu_abi") val cpuAbi: String,
    @SerializedName("cpu_cores") val cpuCores: Int
)
