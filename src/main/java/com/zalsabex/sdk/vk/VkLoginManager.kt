/*
 * Signs a user in with VK ID, first trying to refresh a stored token and falling back to an
 * interactive authorization, then reports the outcome as a PluginResult through the callback given
 * to setCallback. Both SDK calls are wrapped in bolts TaskCompletionSources so they compose as
 * tasks, and failures carry an AuthException whose getErrorCode maps the SDK's failure type to an
 * ErrorCode2. The final result is delivered on the UI thread, and setCallback must be called
 * before login finishes, because a null callback drops the result.
 */
package com.zalsabex.sdk.vk

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import bolts.Task
import bolts.TaskCompletionSource
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.exts.retryTask
import com.zalsabex.sdk.exts.toFailure
import com.zalsabex.sdk.exts.withCondition
import com.zalsabex.sdk.helper.Logger
import com.ixtefen.pay.android.ErrorCode2
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams
import com.vk.id.refresh.VKIDRefreshTokenCallback
import com.vk.id.refresh.VKIDRefreshTokenFail
import com.vk.id.refresh.VKIDRefreshTokenParams
import plugin.PluginResult

class VkLoginManager(private val activity: LifecycleOwner) {

    /**
     * Every delivery uses a safe call, so results are lost silently while this is unset.
     */
    private var callback: SdkFacade.PluginCallback<PluginResult>? = null

    fun setCallback(callback: SdkFacade.PluginCallback<PluginResult>) {
        this.callback = callback
    }

    fun startLogin() {
        Logger.log("Start VK login")

        val appContext = SdkFacade.getAppContext()
        // Passing requestLogout = true also records in VkSdkManager that a later logout call
        // should act.
        VkSdkManager.initialize(appContext, requestLogout = true)
        // Try the stored token first (retrying on network errors), fall back to a full authorization
        retryTask(3) { refreshToken(activity) }
            .withCondition { it.isRefreshNetworkError() }
            .run { ensureAuthorized(it) }
            .continueWith({ task ->
                if (task.isFaulted) {
                    val exception = task.error
                    // A VK OAuth cancel arrives here as a fault and maps to USER_CANCELLED through
                    // getErrorCode, not through the isCancelled branch.
                    if (exception is AuthException) {
                        callback?.onPluginResult(
                            exception.getErrorCode().toFailure(exception.message.orEmpty()),
                        )
                    } else {
                        callback?.onPluginResult(ErrorCode2.UNKNOWN_ERROR.toFailure(""))
                    }
                } else if (task.isCancelled) {
                    callback?.onPluginResult(PluginResult.failure(ErrorCode2.USER_CANCELLED, ""))
                } else {
                    callback?.onPluginResult(PluginResult.success(task.result))
                }
                // continueWith needs a return value, and the outcome reaches the caller only
                // through the callback.
                null
            }, Task.UI_THREAD_EXECUTOR)
    }

    /**
     * Any refresh failure, not only a network one, leads to an interactive login, while a
     * successful or cancelled task is returned as is.
     */
    private fun ensureAuthorized(task: Task<AccessToken>): Task<AccessToken> {
        return if (task.isFaulted) {
            authorize()
        } else {
            task
        }
    }

    private fun authorize(): Task<AccessToken> {
        val taskSource = TaskCompletionSource<AccessToken>()
        val plugin = VKID.instance
        plugin.authorize(
            activity,
            object : VKIDAuthCallback {
                override fun onAuth(accessToken: AccessToken) {
                    // The trySet variants ignore a second completion instead of throwing if the
                    // SDK calls back more than once.
                    taskSource.trySetResult(accessToken)
                }

                override fun onFail(fail: VKIDAuthFail) {
                    taskSource.trySetError(AuthException.OAuthFailure(fail))
                }
            },
            VKIDAuthParams.Builder().apply {
                scopes = defaultScopes()
            }.build(),
        )
        return taskSource.task
    }

    sealed class AuthException(message: String) : Exception(message) {
        class OAuthFailure(val rawError: VKIDAuthFail) : AuthException(rawError.description)
        class RefreshFailure(val rawError: VKIDRefreshTokenFail) : AuthException(rawError.description)

        /**
         * Example: a refresh that fails with FailedApiCall yields NETWORK_EXCEPTION, while
         * NotAuthenticated yields INVALID_LOGIN_STATUS. The inner when expressions have no else
         * branch, so each must name every subtype of the SDK's failure class.
         */
        fun getErrorCode(): ErrorCode2 {
            return when (this) {
                is OAuthFailure -> {
                    when (rawError) {
                        is VKIDAuthFail.FailedOAuth -> ErrorCode2.LOGIN_FAILED
                        is VKIDAuthFail.FailedOAuthState -> ErrorCode2.INVALID_LOGIN_STATUS
                        is VKIDAuthFail.FailedRedirectActivity -> ErrorCode2.CANNOT_START_ACTIVITY
                        is VKIDAuthFail.FailedApiCall -> ErrorCode2.NETWORK_EXCEPTION
                        is VKIDAuthFail.Canceled -> ErrorCode2.USER_CANCELLED
                        is VKIDAuthFail.NoBrowserAvailable -> ErrorCode2.UNSUPPORTED_API
                    }
                }
                is RefreshFailure -> {
                    when (rawError) {
                        is VKIDRefreshTokenFail.FailedOAuthState -> ErrorCode2.REFRESH_TOKEN_FAILED
                        is VKIDRefreshTokenFail.FailedApiCall -> ErrorCode2.NETWORK_EXCEPTION
                        is VKIDRefreshTokenFail.NotAuthenticated -> ErrorCode2.INVALID_LOGIN_STATUS
                    }
                }
            }
        }
    }

    companion object {
        /**
         * These permissions are requested only by interactive authorization, and the refresh call
         * does not pass them.
         */
        private fun defaultScopes() = setOf("wall", "photos", "video", "friends")

        /**
         * Initializes the SDK itself so it can be used without startLogin, and the returned task
         * either fails with RefreshFailure or completes with the new token.
         */
        fun refreshToken(lifecycleOwner: LifecycleOwner): Task<AccessToken> {
            val appContext = SdkFacade.getAppContext()
            VkSdkManager.initialize(appContext, requestLogout = true)
            val taskSource = TaskCompletionSource<AccessToken>()
            val plugin = VKID.instance
            plugin.refreshToken(
                lifecycleOwner,
                object : VKIDRefreshTokenCallback {
                    override fun onFail(fail: VKIDRefreshTokenFail) {
                        taskSource.trySetError(AuthException.RefreshFailure(fail))
                    }

                    override fun onSuccess(token: AccessToken) {
                        taskSource.trySetResult(token)
                    }
                },
                VKIDRefreshTokenParams.Builder().build(),
            )
            return taskSource.task
        }
    }
}
