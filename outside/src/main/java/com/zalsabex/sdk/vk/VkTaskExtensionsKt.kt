package com.zalsabex.sdk.vk

import b1.i_2
import com.vk.id.refresh.VKIDRefreshTokenFail

/**
 * Only a refresh failure caused by a failed API call counts; every other error returns false.
 */
fun i_2<*>.isRefreshNetworkError(): Boolean {
    val error = u()
    return error is VkLoginManager.AuthException.RefreshFailure && error.rawError is VKIDRefreshTokenFail.FailedApiCall
}
