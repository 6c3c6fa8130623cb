/*
 * Describes one bound account: its platform id, profile, creation time and uid.
 */
package com.zalsabex.sdk.networking.model

import com.zalsabex.sdk.networking.ULongJsonAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

class BoundedAccount {
    @SerializedName("platform") var platformType: Int = 0
    @SerializedName("user_info") var accountInfo: AccountInfo? = null
    @SerializedName("create_time") var createTime: Long = 0
    /**
     * The uid is read through ULongJsonAdapter, so large ids stay exact and unreadable ones become
     * "".
     */
    @JsonAdapter(ULongJsonAdapter::class)
    @SerializedName("uid") var uid: String = ""
}
