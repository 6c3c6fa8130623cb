// Stand-in for VK ID's token refresh callback, parameters and failures (com.vk.id:vkid), which no registry serves.
package com.vk.id.refresh

import com.vk.id.AccessToken

interface VKIDRefreshTokenCallback {
    fun onSuccess(token: AccessToken)
    fun onFail(fail: VKIDRefreshTokenFail)
}

class VKIDRefreshTokenParams private constructor() {
    class Builder {
        fun build() = VKIDRefreshTokenParams()
    }
}

sealed class VKIDRefreshTokenFail(val description: String) {
    class FailedApiCall(description: String, val throwable: Throwable? = null) : VKIDRefreshTokenFail(description)
    class FailedOAuthState(description: String) : VKIDRefreshTokenFail(description)
    class NotAuthenticated(description: String) : VKIDRefreshTokenFail(description)
}
