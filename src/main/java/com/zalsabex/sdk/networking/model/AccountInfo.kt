/*
 * Holds a bound account's profile fields, read from JSON keys such as "nickname".
 */
package com.zalsabex.sdk.networking.model

import com.google.gson.annotations.SerializedName

data class AccountInfo (
    @SerializedName("gender") val gender: Int,
    @SerializedName("nickname") val nickName: String,
    @SerializedName("email") val email: String,
    @SerializedName("icon") val icon: String
)
