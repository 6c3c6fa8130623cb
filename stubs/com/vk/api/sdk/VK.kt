// Stand-in for the VK API SDK's entry point (com.vk:android-sdk-core), which no registry serves.
package com.vk.api.sdk

import android.content.Context

object VK {
    private var context: Context? = null

    @JvmStatic
    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    @JvmStatic
    fun logout() {
    }
}
