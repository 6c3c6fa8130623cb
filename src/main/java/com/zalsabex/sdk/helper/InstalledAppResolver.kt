/*
 * Maps a platform number to a fixed list of candidate package names and returns the first one that
 * AccountUtils reports as installed, checked in list order. It returns an empty string when none
 * is installed or the number is not listed.
 */
package com.zalsabex.sdk.helper

import com.zalsabex.sdk.SdkFacade

object InstalledAppResolver {

    fun findInstalledApp(platform: Int): String {
        val appList = getApps(platform)
        val context = SdkFacade.getAppContext()
        var found: String? = null
        for (pkg in appList) {
            if (AccountUtils.isAppInstalled(pkg, context)) {
                found = pkg
                break
            }
        }
        return found ?: ""
    }

    private fun getApps(platform: Int): Array<String> {
        return when (platform) {
            3 -> arrayOf("com.facebook.katana", "com.facebook.lite")
            5 -> arrayOf("com.vkontakte.android")
            11 -> arrayOf("com.twitter.android")
            6 -> arrayOf("jp.naver.line.android")
            15 -> arrayOf("com.ss.android.ugc.trill", "com.zhiliaoapp.musically")
            else -> arrayOf()
        }
    }
}
