/*
 * Runs the social-link web auth flow. It builds an authorize URL for a platform, opens it in
 * Custom Tabs, and hands each changed URL to a WebAuthFlow that turns a redirect into a linked
 * profile. Errors, cancels and flow outcomes all reach the ResultCallback as a PlatformResult,
 * delivered on the background executor. Inside start, the listener is attached before launchUrl is
 * called.
 */
package com.zalsabex.sdk.sns

import android.app.Activity
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.exts.toQueryString
import com.zalsabex.sdk.helper.AsyncHelper
import com.zalsabex.sdk.helper.CustomTabsLauncher
import com.ixtefen.pay.android.ErrorCode2
import plugin.PluginResult as PlatformResult
import bolts.Task
import webauth.OAuthConfig
import webauth.WebAuthType

/**
 * Launches the web auth page in Custom Tabs and handles the redirect result.
 * Exchanges the auth code for an access token and creates the social link.
 */
class SocialLinkLauncher(
    activity: Activity,
    private val callback: ResultCallback
) {
    /**
     * onResult is called from background threads, so any UI work needs to switch threads in the
     * implementation.
     */
    interface ResultCallback {
        fun onResult(result: PlatformResult)
    }

    /**
     * The same scenario goes into the URL's login_scenario parameter and into WebAuthFlow, so the
     * code exchange uses the scenario the page was opened with.
     */
    private val loginScenario = "social_link"
    private val webAuthType = WebAuthType.Code
    private val webDialog = CustomTabsLauncher(activity)

    fun start(platform: Int) {
        webDialog.setListener(object : CustomTabsLauncher.CustomTabsCallback {
            // A fresh flow is created on each start call, with the same scenario and Code response
            // type that the URL requests.
            private val flow = WebAuthFlow(loginScenario, webAuthType)

            override fun onError(error: ErrorCode2) {
                Task.BACKGROUND_EXECUTOR.execute { callback.onResult(PlatformResult.failure(error, "")) }
            }

            // Each URL change is parsed as a redirect. A URL without the expected parameter or an
            // error parameter produces a failure result.
            override fun onUrlChanged(url: String) {
                flow.handleRedirect(url).continueWith({ task ->
                    if (task.isFaulted) {
                        val result = AsyncHelper.toResult(task)
                        callback.onResult(result!!)
                    } else {
                        // A successful task with a null profile is reported as GOP_ERROR_SERVER
                        // rather than as a success.
                        if (task.result == null) {
                            callback.onResult(PlatformResult.failure(ErrorCode2.GOP_ERROR_SERVER, "result is null"))
                        } else {
                            callback.onResult(PlatformResult.success(task.result))
                        }
                    }
                    null
                }, Task.BACKGROUND_EXECUTOR)
            }

            override fun onCanceled() {
                Task.BACKGROUND_EXECUTOR.execute {
                    callback.onResult(PlatformResult.failure(ErrorCode2.USER_CANCELLED, ""))
                }
            }
        })
        val authUrl = buildAuthUrl(platform)
        webDialog.launchUrl(authUrl)
    }

    private fun buildAuthUrl(platform: Int): String {
        val params = mutableMapOf(
            "client_id" to SdkFacade.getAppId(),
            "platform" to platform.toString(),
            "prompt" to "login",
            "create_grant" to "false",
            "grant" to "true",
            "login_scenario" to loginScenario,
            "redirect_uri" to OAuthConfig.redirectUri(),
            "response_type" to webAuthType.responseType(),
            "client_type" to "2",
            "source" to SdkFacade.getAppVersionCode().toString()
        )
        return OAuthConfig.authorizeBaseUrl() + params.toQueryString()
    }
}
