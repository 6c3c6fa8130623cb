/*
 * Launches a social platform from a LaunchProfile and returns a Task<Boolean> that becomes true
 * once the target app or a Custom Tab has started. It first requires a logged-in session. It then
 * prefers the installed app's deep link and falls back to a Custom Tab on the profile's web URL.
 * Each path checks its input on the calling thread and returns an already-failed task when a check
 * fails. The launch itself runs on the Bolts background executor and settles a
 * TaskCompletionSource.
 */
package com.zalsabex.sdk.sns

import android.app.Activity
import applaunch.LaunchProfile
import com.zalsabex.sdk.Session
import com.zalsabex.sdk.helper.AccountUtils
import com.zalsabex.sdk.helper.CustomTabsLauncher
import com.zalsabex.sdk.helper.InstalledAppResolver
import com.ixtefen.pay.android.ErrorCode2
import bolts.Task
import bolts.TaskCompletionSource
import errors.AuthException

/**
 * Opens a social platform app via [InstalledAppResolver], or falls back to Custom Tabs.
 */
@Suppress("deprecation")
object SocialLauncher {
    /** Launches a social platform local app with a deep link, falling back to a Custom Tabs web URL. */
    fun launch(
        activity: Activity,
        profile: LaunchProfile
    ): Task<Boolean> {
        val platform = profile.platform()
        val deeplink = profile.deeplink()
        val webUrl = profile.webUrl()

        // The login check runs before any app lookup, so a logged-out caller gets GOP_ERROR_TOKEN
        // even when the app is installed.
        if (!Session.isLoggedIn()) {
            return Task.forError(AuthException(ErrorCode2.GOP_ERROR_TOKEN, "login required"))
        }

        // An empty package name from the resolver sends the call to the Custom Tabs path.
        val preferredPackage = InstalledAppResolver.findInstalledApp(platform)
        // platform 3 always uses the web URL
        if (preferredPackage.isNotEmpty() && platform != 3) {
            return launchDeeplink(activity, preferredPackage, deeplink)
        }

        return launchCustomTab(activity, webUrl)
    }

    private fun launchCustomTab(activity: Activity, webUrl: String): Task<Boolean> {
        // Support is checked before the URL, so on a device without Custom Tabs a blank webUrl
        // still reports "custom tabs not supported".
        if (!CustomTabsLauncher.isCustomTabsSupported(activity)) {
            return Task.forError<Boolean>(
                AuthException(
                    ErrorCode2.UNSUPPORTED_API,
                    "custom tabs not supported"
                )
            )
        }

        if (webUrl.isBlank()) {
            return Task.forError<Boolean>(AuthException(ErrorCode2.UNSUPPORTED_API, "invalid webUrl"))
        }

        val task = TaskCompletionSource<Boolean>()
        Task.BACKGROUND_EXECUTOR.execute {
            val ct = CustomTabsLauncher(activity)
            // The listener is set before launchUrl. The task resolves true on onStarted, fails
            // with the given code on onError, fails with USER_CANCELLED on cancel, and is not
            // touched by URL changes.
            ct.setListener(object : CustomTabsLauncher.CustomTabsCallback {
                override fun onStarted() {
                    task.setResult(true)
                }

                override fun onError(error: ErrorCode2) {
                    task.setError(AuthException(error))
                }

                override fun onUrlChanged(url: String) {
                }

                override fun onCanceled() {
                    task.setError(AuthException(ErrorCode2.USER_CANCELLED))
                }
            })
            ct.launchUrl(webUrl)
        }
        return task.task
    }

    private fun launchDeeplink(
        activity: Activity,
        targetPackageName: String,
        deeplink: String
    ): Task<Boolean> {
        if (deeplink.isBlank()) {
            return Task.forError<Boolean>(AuthException(ErrorCode2.UNSUPPORTED_API, "invalid deeplink"))!!
        }

        val task = TaskCompletionSource<Boolean>()
        Task.BACKGROUND_EXECUTOR.execute {
            val code = AccountUtils.launchPackage(activity, targetPackageName, deeplink)
            // -1 means the app was launched
            if (code == -1) {
                task.setResult(true)
            } else {
                // Every return code other than -1 maps to CANNOT_START_ACTIVITY, so the specific
                // code from launchPackage is not passed on.
                task.setError(AuthException(ErrorCode2.CANNOT_START_ACTIVITY))
            }
        }
        return task.task!!
    }
}
