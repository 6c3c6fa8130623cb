package com.zalsabex.sdk.networking.model

import com.zalsabex.sdk.networking.ULongJsonAdapter
import t9.b_2
import t9.c_2

class BoundedAccount {
    @c_2("platform") var platformType: Int = 0
    @c_2("user_info") var accountInfo: AccountInfo? = null
    @c_2("create_time") var createTime: Long = 0
    /**
     * ULongJsonAdapter keeps large uids exact and gives empty on invalid.
     */
    @b_2(ULongJsonAdapter::class)
    @c_2("uid") var uid: String = ""
}
