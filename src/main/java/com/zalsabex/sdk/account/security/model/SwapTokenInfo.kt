/*
 * Keeps the token and openId copied from a swap-token response, and toString prints both values.
 */
package com.zalsabex.sdk.account.security.model

import auth.responses.SwapTokenResponse

internal class SwapTokenInfo private constructor(
    val token: String,
    val openId: String,
) {
    constructor(response: SwapTokenResponse) : this(
        response.token,
        response.openId,
    )

    override fun toString(): String {
        return "SwapTokenInfo(token: $token, openId: $openId)"
    }
}
