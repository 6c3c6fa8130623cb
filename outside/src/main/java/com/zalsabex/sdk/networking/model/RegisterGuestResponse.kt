package com.zalsabex.sdk.networking.model

import com.zalsabex.sdk.networking.ULongJsonAdapter
import t9.b_2
import t9.c_2

class RegisterGuestResponse {
    @c_2("error") var error: String? = null
    /**
     * Stays empty unless set; invalid numbers also yield empty.
     */
    @b_2(ULongJsonAdapter::class)
    @c_2("uid") var uid: String = ""
}
