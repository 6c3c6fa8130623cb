/*
 * Groups one platform's friends.
 */
package com.zalsabex.sdk.networking.model

import com.zalsabex.sdk.networking.ULongListJsonAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

class FriendGroup {
    @SerializedName("platform") var platform: Int = 0
    @SerializedName("friends") var friends: List<String> = listOf()
    /**
     * Only uids goes through ULongListJsonAdapter. friends uses Gson's default string handling.
     */
    @JsonAdapter(ULongListJsonAdapter::class)
    @SerializedName("uids") var uids: List<String> = listOf()
}
