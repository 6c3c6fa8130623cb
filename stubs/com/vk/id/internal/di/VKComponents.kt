// Stand-in for VK ID's internal settings holder (com.vk.id:vkid), which no registry serves: the client id comes
// from the manifest's VKIDClientID meta-data, as VK ID's build placeholders put it there; clearToken forgets the
// signed-in account's token.
package com.vk.id.internal.di

import android.content.pm.PackageManager
import com.vk.id.VKID
import com.zalsabex.sdk.SdkFacade

class VKComponents {
    val clientId: String by lazy {
        val context = SdkFacade.getAppContext() ?: return@lazy ""
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get("VKIDClientID")?.toString().orEmpty()
    }

    fun clearToken() {
        VKID.clearToken()
    }
}
