/*
 * Friend groups response with an optional error.
 */
package com.zalsabex.sdk.networking.model

import com.google.gson.annotations.SerializedName

class GetFriendGroupsResponse {
    @SerializedName("error") var error: String? = null
    @SerializedName("friends_groups") var groups: List<FriendGroup> = listOf()

    /**
     * Returns the error field unchanged, or null when it is absent.
     */
    fun getCode(): String? = error
}
