// Stand-in for VK ID's logout callback and parameters (com.vk.id:vkid), which no registry serves.
package com.vk.id.logout

interface VKIDLogoutCallback {
    fun onSuccess()
    fun onFail(fail: VKIDLogoutFail)
}

sealed class VKIDLogoutFail(val description: String) {
    class NotAuthenticated(description: String) : VKIDLogoutFail(description)
}

class VKIDLogoutParams private constructor() {
    class Builder {
        fun build() = VKIDLogoutParams()
    }
}
