/*
 * Guest registration result: an optional error plus the new uid, kept as an exact decimal string.
 */
package com.zalsabex.sdk.networking.model

import com.zalsabex.sdk.networking.ULongJsonAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

class RegisterGuestResponse {
    @SerializedName("error") var error: String? = null
    @JsonAdapter(ULongJsonAdapter::class)
    @SerializedName("uid") var uid: String = ""
}
