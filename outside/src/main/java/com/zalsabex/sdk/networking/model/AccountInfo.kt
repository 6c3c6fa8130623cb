package com.zalsabex.sdk.networking.model

import t9.c_2

/**
 * Profile fields of one account; gender stays the raw integer.
 */
data class AccountInfo (
    @c_2("gender") val gender: Int,
    @c_2("nickname") val nickName: String,
    @c_2("email") val email: String,
    @c_2("icon") val icon: String
)
