package com.zalsabex.sdk.networking.model

import t9.c_2

class GetFriendGroupsResponse {
    @c_2("error") var error: String? = null
    /**
     * Starts empty and error starts null until assigned.
     */
    @c_2("friends_groups") var groups: List<FriendGroup> = listOf()
}
