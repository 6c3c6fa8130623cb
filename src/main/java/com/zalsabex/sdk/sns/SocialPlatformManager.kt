/*
 * Fetches a user's social platform profiles through SocialProfileApi and caches the platform ids
 * they contain, which later gate connection requests. Fetch and token calls hand their work to
 * AsyncHelper.runAsync with the caller's callback, and auth opens a dedicated activity.
 * fetchSocialProfiles must succeed before connectSocialProfile, since until then the cached list
 * is empty and every connect is rejected.
 */
package com.zalsabex.sdk.sns

import android.app.Activity
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.exts.runOnUiThread
import com.zalsabex.sdk.helper.ActivityObserver
import com.zalsabex.sdk.helper.AsyncHelper
import com.zalsabex.sdk.helper.SynchronizedProperty
import com.ixtefen.pay.android.ErrorCode2
import profilemodel.SocialProfile
import profilemodel.ProfileList as SocialProfileList
import plugin.PluginResult

object SocialPlatformManager {

    /**
     * Platform ids from the last successful profile fetch, replaced as a whole on each fetch and
     * never merged.
     */
    private var availablePlatforms: List<Int> by SynchronizedProperty(this, emptyList())

    @JvmStatic
    fun fetchSocialProfiles(activity: Activity, refresh: Boolean, callback: SdkFacade.PluginCallback<PluginResult>) {
        AsyncHelper.runAsync(activity, callback) {
            queryPlatformProfiles(refresh)
        }
    }

    private fun queryPlatformProfiles(refresh: Boolean): SocialProfileList {
        val profiles = SocialProfileList(SocialProfileApi.fetchInfo(refresh))
        availablePlatforms = profiles.profiles.map { it.platform }
        return profiles
    }

    @JvmStatic
    fun launchProfileAuth(activity: Activity, type: Int, callback: SdkFacade.PluginCallback<PluginResult>) {
        SocialMediaProfileAuthActivity.start(activity, type, callback)
    }

    @JvmStatic
    fun connectSocialProfile(activity: Activity, socialProfile: SocialProfile, callback: SdkFacade.PluginCallback<PluginResult>) {
        // Example: if the last fetch returned platforms [1, 3], a profile with platform 2 fails
        // here with UNSUPPORTED_API and nothing is launched.
        if (socialProfile.platform !in availablePlatforms) {
            callback.runOnUiThread {
                PluginResult.failure(ErrorCode2.UNSUPPORTED_API, "not supported platform type")
            }
            return
        }

        val launchTask = SocialLauncher.launch(activity, socialProfile)
        AsyncHelper.observe(activity, ActivityObserver(activity), launchTask, callback)
    }

    @JvmStatic
    fun fetchPlatformToken(activity: Activity, platform: Int, callback: SdkFacade.PluginCallback<PluginResult>) {
        AsyncHelper.runAsync(activity, callback) {
            resolvePlatformId(platform)
        }
    }

    /**
     * Returns the result of SocialProfileApi.deleteLink for the platform unchanged.
     */
    private fun resolvePlatformId(platform: Int): Int? {
        return SocialProfileApi.deleteLink(platform)
    }
}
