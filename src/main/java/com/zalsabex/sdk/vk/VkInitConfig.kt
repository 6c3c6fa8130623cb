/*
 * Reads VK ID's five settings from the app's manifest meta-data, one key per method.
 */
package com.zalsabex.sdk.vk

import android.content.pm.PackageManager
import com.zalsabex.sdk.SdkFacade

/**
 * VK ID's settings, read from the manifest's meta-data: client id, client secret, redirect scheme,
 * redirect host and SDK mode.
 */
internal class VkInitConfig {
    /**
     * Looks the key up anew on each call; a missing key or meta-data block gives an empty string,
     * and non-text values come back as their toString text.
     */
    private fun read(key: String): String {
        val context = SdkFacade.getAppContext()
        return context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString().orEmpty()
    }

    fun part1() = read("VKIDClientID")
    fun part2() = read("VKIDClientSecret")
    fun part3() = read("VKIDRedirectScheme")
    fun part4() = read("VKIDRedirectHost")
    fun part5() = read("VKIDSdkMode")
}
