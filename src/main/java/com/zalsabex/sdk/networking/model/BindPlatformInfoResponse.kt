/*
 * Response listing accounts already bound, platform ids still available, and an optional error
 * string.
 */
package com.zalsabex.sdk.networking.model

import com.google.gson.annotations.SerializedName

data class BindPlatformInfoResponse (
    @SerializedName("bounded_accounts") val boundedAccounts: MutableList<BoundedAccount>,
    @SerializedName("available_platforms") val availablePlatforms: MutableList<Int>,
    @SerializedName("error") val error: String?
)
