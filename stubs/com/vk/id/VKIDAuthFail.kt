// Stand-in for VK ID's authorization failures (com.vk.id:vkid), which no registry serves.
package com.vk.id

sealed class VKIDAuthFail(val description: String) {
    class Canceled(description: String) : VKIDAuthFail(description)
    class FailedApiCall(description: String, val throwable: Throwable? = null) : VKIDAuthFail(description)
    class FailedOAuth(description: String) : VKIDAuthFail(description)
    class FailedOAuthState(description: String) : VKIDAuthFail(description)
    class FailedRedirectActivity(description: String, val throwable: Throwable? = null) : VKIDAuthFail(description)
    class NoBrowserAvailable(description: String, val throwable: Throwable? = null) : VKIDAuthFail(description)
}
