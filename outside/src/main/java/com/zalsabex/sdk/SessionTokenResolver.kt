/*
 * Decides how a session's Credentials are renewed and stored, returning a bolts Task.
 * resolveAccessToken first refills AccountCache from ProfileCache for type 4 credentials, and
 * returns the current credentials unchanged while inside the refresh window. Otherwise it builds a
 * chain of steps: chooseAuthFlow when isTokenStale holds, then a token-info lookup through
 * AuthApi.validateToken if that did not produce a result, then one more authentication on an
 * invalid grant. The last step saves a successful result to the session's tokenStore, or clears
 * the session on expiry or on grant, session or guest-login errors.
 */
package com.zalsabex.sdk

import bolts.Task
import tokens.Credentials
import android.text.TextUtils
import com.zalsabex.sdk.cache.AccountCache
import com.zalsabex.sdk.cache.ProfileCache
import com.zalsabex.sdk.exts.isActive
import com.zalsabex.sdk.helper.AccountUtils
import com.zalsabex.sdk.networking.ErrorCodeMapper
import com.zalsabex.sdk.networking.service.AuthApi
import com.ixtefen.pay.android.ErrorCode2
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import errors.AuthException

object SessionTokenResolver {

    /**
     * Measures issuedAt minus the current time in seconds; a negative gap, or one below the
     * threshold, counts as stale. With the two-day threshold of 172800 s, a gap of 100000 s is
     * stale and a gap of 200000 s is not.
     */
    private fun isTokenStale(credentials: Credentials, threshold: Long): Boolean {
        val timeLeftSecs = credentials.issuedAt - AccountUtils.nowSeconds()
        if (timeLeftSecs < 0) return true
        return timeLeftSecs < threshold
    }

    /**
     * Returns true once issuedAt lies in the past. The final step of resolveAccessToken uses it to
     * clear the session on any failure.
     */
    private fun isTokenExpired(credentials: Credentials): Boolean {
        return credentials.issuedAt < AccountUtils.nowSeconds()
    }

    /**
     * A non-empty error field faults the Task with the mapped code and keeps the text. Otherwise
     * credentials.parseFrom builds the result from the same JSON.
     */
    private fun parseTokenResponse(obj: JSONObject, credentials: Credentials): Task<Credentials> {
        val errStr = obj.optString("error", "")
        return if (errStr.isNotEmpty()) {
            val rst = ErrorCodeMapper.fromErrorString(errStr)
            Task.forError(AuthException(rst, errStr))
        } else Task.forResult(credentials.parseFrom(obj))
    }

    /**
     * Faults with ERROR_IN_PARAMS when the session holds no token value.
     */
    fun resolveAccessToken(session: SdkSession, authRequest: AuthRequest): Task<Credentials> {
        val tokenValue = session.getTokenValue()
            ?: return Task.forError(
                AuthException(
                    ErrorCode2.ERROR_IN_PARAMS,
                    "tokenValue is null"
                )
            )
        // Runs first, so AccountCache holds the uid and password for type 4 credentials before any
        // network step.
        restoreGuestCredentials(tokenValue)
        // While not refreshing and inside the refresh window, the current credentials are returned
        // as they are, with nothing saved or cleared.
        if (needsRefresh(session, tokenValue)) {
            return Task.forResult(tokenValue)
        }
        // When isTokenStale is false, a cancelled task means no re-authentication is tried, and
        // the next step queries token info instead.
        return (if (isTokenStale(tokenValue, TimeUnit.DAYS.toSeconds(2L))) chooseAuthFlow(
            authRequest, session
        ) else Task.cancelled<Credentials>()).continueWithTask { task ->
            if (task.isActive()) {
                Task.forResult(task.result)
            } else {
                // A guest-login error is rethrown, which faults this step and skips the token-info
                // lookup. Any other outcome that is not isActive falls through to
                // fetchAccessTokenInfo.
                rethrowGuestLogin(task.error)
                fetchAccessTokenInfo(tokenValue)
            }
        }.continueWithTask { task ->
            task.takeIf { it.isFaulted }?.let {
                // Only faulted tasks are inspected. A guest-login error is rethrown again,
                // ACCESS_TOKEN_INVALID_GRANT leads to one fresh authentication, and other errors
                // pass through unchanged.
                rethrowGuestLogin(it.error)
                handleInvalidGrant(it, authRequest, session)
            } ?: task
        }.continueWithTask { task ->
            if (task.isActive()) {
                // Only a successful result reaches save; failed chains leave the stored token as
                // it was.
                session.tokenStore.save(task.result!!)
            } else {
                if (task.isFaulted) {
                    val e = task.error
                    // An expired issuedAt clears the session whatever the error is. Otherwise only
                    // the invalid-grant, token-session and guest-login codes clear it.
                    if (isTokenExpired(tokenValue)) {
                        session.clearSession()
                    } else if (e is AuthException && (
                            e.errorCode == ErrorCode2.ACCESS_TOKEN_INVALID_GRANT
                                || e.errorCode == ErrorCode2.ERROR_TOKEN_SESSION
                                || e.errorCode == ErrorCode2.ERROR_GUEST_LOGIN
                            )
                    ) {
                        session.clearSession()
                    }
                }
            }
            task
        }
    }

    // 内存丢失 uid/password 时从本地持久化缓存恢复。
    private fun restoreGuestCredentials(credentials: Credentials) {
        // Does nothing unless the type is 4 and AccountCache has no uid; both stored values must
        // be non-empty before they are copied.
        if (credentials.type != 4) return
        if (!TextUtils.isEmpty(AccountCache.get().getUid())) return
        val uid = ProfileCache.get(GameSdk.appContext).getUid()
        val password = ProfileCache.get(GameSdk.appContext).getPassword()
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(password)) {
            try {
                // A NumberFormatException from save is only printed, so resolution continues
                // without the restored values.
                AccountCache.get().save(uid, password)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
    }

    // 拉 access token 信息；换 tokenValue 与持久化由 resolveAccessToken 末段统一做。
    private fun fetchAccessTokenInfo(credentials: Credentials): Task<Credentials> {
        // An empty access token faults at once with ERROR_IN_PARAMS and sends no request.
        val accessToken = credentials.getAccessToken()
        return if (accessToken.isEmpty()) {
            Task.forError(AuthException(ErrorCode2.ERROR_IN_PARAMS, "access token is empty"))
        } else Task.callInBackground<JSONObject> { requestTokenInfo(accessToken) }
            .continueWithTask { task ->
                if (task.isFaulted) {
                    // An exception from the request becomes GOP_ERROR_SERVER carrying the original
                    // message, and a cancelled request becomes UNKNOWN_ERROR.
                    Task.forError(AuthException(ErrorCode2.GOP_ERROR_SERVER, task.error?.message ?: ""))
                } else if (task.isCancelled) {
                    Task.forError(AuthException(ErrorCode2.UNKNOWN_ERROR))
                } else {
                    parseTokenResponse(task.result!!, credentials)
                }
            }
    }

    // 网络调用：按 access token 请求 token 信息。
    private fun requestTokenInfo(accessToken: String): JSONObject {
        return AuthApi.validateToken(accessToken)
    }

    /**
     * Missing credentials or type 3 go to FacebookAuthFlow, and types 1 and 4 go to
     * GuestTokenRefresher. Any other type yields a cancelled task, which resolveAccessToken treats
     * as no re-authentication.
     */
    private fun chooseAuthFlow(authRequest: AuthRequest, session: SdkSession): Task<Credentials> {
        val tokenValue = session.getTokenValue()
        return if (tokenValue != null && tokenValue.type != 3) {
            if (listOf(1, 4).contains(tokenValue.type)) {
                GuestTokenRefresher.refreshIfNeeded(session)
            } else Task.cancelled()
        } else {
            FacebookAuthFlow.authenticate(authRequest, session)
        }
    }

    // 重新走一次授权流程，未成功时统一报 ACCESS_TOKEN_INVALID_GRANT。
    private fun authenticateWithFallback(authRequest: AuthRequest, session: SdkSession): Task<Credentials> {
        return chooseAuthFlow(authRequest, session)
            .continueWithTask { task ->
                if (task.isActive()) task
                else Task.forError(AuthException(ErrorCode2.ACCESS_TOKEN_INVALID_GRANT))
            }
    }

    /**
     * Returns false while session.refreshing is set. Otherwise it is true when the seconds since
     * lastRefreshTime are within getRefreshWindow: for example, a refresh 30 s ago with a 60 s
     * window gives true.
     */
    private fun needsRefresh(session: SdkSession, tokenValue: Credentials): Boolean {
        return if (session.refreshing) false
        else AccountUtils.nowSeconds() - session.lastRefreshTime <= tokenValue.getRefreshWindow()
    }

    /**
     * Throws only for ERROR_GUEST_LOGIN. Inside a bolts continuation, the throw faults that
     * continuation's task.
     */
    private fun rethrowGuestLogin(error: Throwable?) {
        if ((error as? AuthException)?.errorCode == ErrorCode2.ERROR_GUEST_LOGIN) {
            throw error!!
        }
    }

    // 授权失效（invalid grant）时重新授权一次，否则原样返回该 task。
    private fun handleInvalidGrant(
        task: Task<Credentials>,
        authRequest: AuthRequest,
        session: SdkSession
    ): Task<Credentials> {
        return if ((task.error as? AuthException)?.errorCode == ErrorCode2.ACCESS_TOKEN_INVALID_GRANT) {
            authenticateWithFallback(authRequest, session)
        } else task
    }
}
