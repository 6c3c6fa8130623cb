// Stand-in for VK ID (com.vk.id:vkid), which no registry serves: one VK account that starts signed out; a test or a
// runner script signs one in with signIn. authorize and refreshToken answer from that account, logout forgets it.
package com.vk.id

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams
import com.vk.id.logout.VKIDLogoutCallback
import com.vk.id.logout.VKIDLogoutParams
import com.vk.id.refresh.VKIDRefreshTokenCallback
import com.vk.id.refresh.VKIDRefreshTokenFail
import com.vk.id.refresh.VKIDRefreshTokenParams

class VKID private constructor(val context: Context) {
    private var token: AccessToken? = null

    fun authorize(lifecycleOwner: LifecycleOwner, callback: VKIDAuthCallback, params: VKIDAuthParams = VKIDAuthParams.Builder().build()) {
        token?.let { callback.onAuth(it) } ?: callback.onFail(VKIDAuthFail.Canceled("no VK account is signed in"))
    }

    fun refreshToken(lifecycleOwner: LifecycleOwner, callback: VKIDRefreshTokenCallback, params: VKIDRefreshTokenParams = VKIDRefreshTokenParams.Builder().build()) {
        // Hands back the signed-in token unchanged, whereas VK ID's refresh gets a new token from
        // its server.
        token?.let { callback.onSuccess(it) } ?: callback.onFail(VKIDRefreshTokenFail.NotAuthenticated("not signed in"))
    }

    fun logout(callback: VKIDLogoutCallback, lifecycleOwner: LifecycleOwner, params: VKIDLogoutParams = VKIDLogoutParams.Builder().build()) {
        token = null
        callback.onSuccess()
    }

    companion object {
        @JvmStatic
        lateinit var instance: VKID
            private set

        @JvmStatic
        fun init(context: Context, vararg config: String) {
            instance = VKID(context.applicationContext)
        }

        /** Forgets the signed-in account's token, as VK ID's token store is cleared; nothing before init. */
        internal fun clearToken() {
            if (this::instance.isInitialized) instance.token = null
        }

        /** Signs a VK account in, as the user would in VK's own screens. */
        @JvmStatic
        fun signIn(accessToken: AccessToken) {
            instance.token = accessToken
        }
    }
}
