/*
 * Tells whether a task failed because a VK token refresh hit an API call failure.
 */
package com.zalsabex.sdk.vk

import bolts.Task
import com.vk.id.refresh.VKIDRefreshTokenFail

fun Task<*>.isRefreshNetworkError(): Boolean {
    val error = this.error
    return error is VkLoginManager.AuthException.RefreshFailure && error.rawError is VKIDRefreshTokenFail.FailedApiCall
}
