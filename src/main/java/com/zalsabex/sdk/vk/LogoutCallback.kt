/*
 * Receives VK ID's logout outcome and only writes it to the log: a success note, or the failure's
 * description.
 */
package com.zalsabex.sdk.vk

import com.vk.id.logout.VKIDLogoutCallback
import com.vk.id.logout.VKIDLogoutFail
import com.zalsabex.sdk.helper.Logger

/**
 * Logs the outcome of a VK ID logout.
 */
internal class LogoutCallback : VKIDLogoutCallback {
    override fun onSuccess() {
        Logger.log("VK logout done")
    }

    override fun onFail(fail: VKIDLogoutFail) {
        Logger.log("VK logout failed: ${fail.description}")
    }
}
