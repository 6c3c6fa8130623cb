/*
 * Initializes the VK API and VK ID SDKs once per process, and logs out only after some caller has
 * asked for it. initialize is synchronized and does nothing more after a success, while logout
 * does nothing until initialization has succeeded and a logout has been requested.
 */
package com.zalsabex.sdk.vk

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.zalsabex.sdk.SdkFacade
import com.vk.id.VKID
import com.vk.id.internal.di.VKComponents
import com.vk.id.logout.VKIDLogoutParams
import com.vk.api.sdk.VK

object VkSdkManager {

    private val components by lazy { VKComponents() }

    @JvmStatic
    val clientId: String get() = components.clientId

    @Volatile
    private var initialized = false

    @Volatile
    private var logoutRequested = false

    @JvmStatic
    @Synchronized
    fun initialize(
        context: Context,
        requestLogout: Boolean,
    ) {
        if (requestLogout) {
            logoutRequested = true
        }

        // The logout request above is still recorded when initialization has already happened.
        if (initialized) {
            return
        }

        // With no client id, initialized stays false, so a later call tries again.
        if (components.clientId.isEmpty()) {
            return
        }

        VK.initialize(context)

        VkInitConfig().run {
            VKID.init(
                context,
                part1(),
                part2(),
                part3(),
                part4(),
                part5(),
            )
        }

        initialized = true
    }

    @JvmStatic
    fun logout() {
        if (!initialized) {
            return
        }

        if (!logoutRequested) {
            return
        }

        val context = SdkFacade.getAppContext()
        VK.initialize(context)
        // Ends the VK API session and clears the stored token in components before the VK ID
        // logout.
        VK.logout()
        components.clearToken()

        val owner = ProcessLifecycleOwner.get()
        VKID.instance.logout(
            LogoutCallback(),
            owner,
            VKIDLogoutParams.Builder().build(),
        )
    }
}
