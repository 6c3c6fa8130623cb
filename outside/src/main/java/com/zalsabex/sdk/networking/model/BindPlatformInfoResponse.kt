package com.zalsabex.sdk.networking.model

import t9.c_2

/**
 * Both lists are mutable in place; error is nullable, unlike CommonResponse.
 */
data class BindPlatformInfoResponse (
    @c_2("bounded_accounts") val boundedAccounts: MutableList<BoundedAccount>,
    @c_2("available_platforms") val availablePlatforms: MutableList<Int>,
    @c_2("error") val error: String?
)
