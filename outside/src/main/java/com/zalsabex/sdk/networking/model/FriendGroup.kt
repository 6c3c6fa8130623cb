package com.zalsabex.sdk.networking.model

import com.zalsabex.sdk.networking.ULongListJsonAdapter
import t9.b_2
import t9.c_2

class FriendGroup {
    @c_2("platform") var platform: Int = 0
    @c_2("friends") var friends: List<String> = listOf()
    /**
     * Only uids goes through ULongListJsonAdapter; friends has no adapter.
     */
    @b_2(ULongListJsonAdapter::class)
    @c_2("uids") var uids: List<String> = listOf()
}
