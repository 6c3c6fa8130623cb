@file:JvmName("SessionTokenManager")

package com.zalsabex.sdk

import android.text.TextUtils
import app.api.LoginApi
import com.ixtefen.pay.android.PayErrorCode
import exceptions.PaymentException
import network.NetworkErrors
import org.json.JSONException
import org.json.JSONObject
import refresh.TokenRefresher
import app.storage.AccountSessionCache
import storage.AccountStore
import tasks.TaskUtil
import token.AccessToken
import utils.TimeUtils
import java.util.concurrent.TimeUnit

/**
 * Seconds left are truncated to Int, and already-expired tokens count as expiring. For example,
 * expiresAt 3,600 s ahead with seconds = 172,800 (two days) gives true.
 */
private fun isExpiringSoon(token: AccessToken, seconds: Long): Boolean {
    val i = (token.expiresAt - TimeUtils.getCurrentTimeSeconds()).toInt()
    if (i < 0) {
        return true
    }
    return i < seconds
}

// Refreshes the token when it expires within two days, then validates it with the server.
fun getValidToken(session: SdkSession, authRequest: RequirementDialog): j4.p_2<AccessToken> {
    val token = session.accessToken
        ?: return j4.p_2.j.r(
            PaymentException(
                PayErrorCode.ERROR_IN_PARAMS,
                "tokenValue is null"
            )
        )
    // Runs before the recent-check shortcut, so the account cache is filled even when no refresh
    // happens.
    ensureAccountKeys(token)
    if (isRecentlyChecked(session, token)) {
        return j4.p_2.j.s(token)
    }
    var first = if (isExpiringSoon(token, TimeUnit.DAYS.toSeconds(2))) requestAuthToken(
        authRequest,
        session
    ) else j4.p_2.j.l<AccessToken>()
    // Order matters. Server verification runs only when the first step is not successful, then
    // there is one retry on invalid grant, then the token is stored or cleared.
    return first.m { task -> fallbackToTokenRequest(token, task) }
        .m { task -> retryWithRefresh(authRequest, session, task) }
        .m { task -> handleTokenResult(session, token, task) }
}

private fun fallbackToTokenRequest(
    token: AccessToken,
    task: j4.p_2<AccessToken>
): j4.p_2<AccessToken> {
    return if (TaskUtil.isSuccessful(task)) j4.p_2.j.s(task.r()) else requestTokenFromServer(
        token
    )
}

private fun retryWithRefresh(
    authRequest: RequirementDialog,
    session: SdkSession,
    task: j4.p_2<AccessToken>
): j4.p_2<AccessToken> {
    return if (task.u()) retryOnInvalidGrant(
        task,
        authRequest,
        session
    ) else task
}

private fun handleTokenResult(
    session: SdkSession,
    token: AccessToken,
    task: j4.p_2<AccessToken>
): j4.p_2<AccessToken> {
    // Success replaces the cached token. A result where task.u() holds clears the access token
    // when the token is already expired, or when the error is a PaymentException with
    // ACCESS_TOKEN_INVALID_GRANT or ERROR_TOKEN_SESSION. Any other error keeps it.
    if (TaskUtil.isSuccessful(task)) {
        session.tokenCache.store(task.r()!!)
    } else if (task.u()) {
        val e = task.q()
        if (!isTokenExpired(token)) {
            if (e !is PaymentException) {
                return task
            }
            if (e.errorCode != PayErrorCode.ACCESS_TOKEN_INVALID_GRANT
                && e.errorCode != PayErrorCode.ERROR_TOKEN_SESSION
            ) {
                return task
            }
        }
        session.clearAccessToken()
    }
    return task
}

private fun isTokenExpired(token: AccessToken): Boolean =
    token.expiresAt < TimeUtils.getCurrentTimeSeconds()

// For login type 4, copies the stored account credentials into the session cache when it has none.
private fun ensureAccountKeys(token: AccessToken) {
    if (token.loginType == 4 && TextUtils.isEmpty(
            AccountSessionCache.getInstance().userId
        )
    ) {
        val userId = AccountStore.getInstance(PlatformSdk.getAppContext()).userId
        val secret = AccountStore.getInstance(PlatformSdk.getAppContext()).secret
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(secret)) return
        try {
            AccountSessionCache.getInstance().saveCredentials(userId, secret)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }
}

private fun requestTokenFromServer(token: AccessToken): j4.p_2<AccessToken> {
    val authToken = token.authToken
    // A null authToken throws here; only an empty one becomes ERROR_IN_PARAMS.
    if (authToken!!.isEmpty()) {
        return j4.p_2.j.r(
            PaymentException(
                PayErrorCode.ERROR_IN_PARAMS,
                "access token is empty"
            )
        )
    }
    return j4.p_2.j.j { parseAccessToken(authToken) }
        .m { task -> mapServerResponse(token, task) }
}

@Throws(JSONException::class)
private fun parseAccessToken(accessToken: String): JSONObject {
    return LoginApi.verifyToken(accessToken)
}

private fun mapServerResponse(
    token: AccessToken,
    task: j4.p_2<JSONObject>
): j4.p_2<AccessToken> {
    // Checked in this order: task.u() gives NETWORK_EXCEPTION with the error's message or an empty
    // one, task.s() gives UNKNOWN_ERROR, and otherwise the JSON is parsed.
    return if (task.u()) {
        j4.p_2.j.r(
            PaymentException(
                PayErrorCode.NETWORK_EXCEPTION,
                (task.q()?.message ?: "")
            )
        )
    } else if ((task.s())) {
        j4.p_2.j.r(PaymentException(PayErrorCode.UNKNOWN_ERROR))
    } else {
        parseTokenResponse(task.r()!!, token)
    }
}

private fun parseTokenResponse(json: JSONObject, token: AccessToken): j4.p_2<AccessToken> {
    val errorMsg: String = json.optString("error", "")
    // Any non-empty "error" field fails the call, with its code taken from
    // NetworkErrors.fromMessage.
    if (errorMsg.length > 0) {
        return j4.p_2.j.r(
            PaymentException(
                NetworkErrors.fromMessage(errorMsg),
                errorMsg
            )
        )
    }
    return j4.p_2.j.s(token.parseFrom(json))
}

private fun requestAuthToken(
    authRequest: RequirementDialog,
    session: SdkSession
): j4.p_2<AccessToken> {
    // Login types are routed as follows: a null token or type 3 goes to Facebook, types 1 and 4 go
    // to TokenRefresher, and all others skip refreshing.
    val token = session.accessToken
        ?: return authenticateWithFacebook(authRequest, session)
    if (token.loginType == 3) {
        return authenticateWithFacebook(authRequest, session)
    }
    if (token.loginType == 1 || token.loginType == 4) {
        return TokenRefresher.refresh(session)
    }
    return j4.p_2.j.l<AccessToken>()
}

private fun requestTokenWithRetry(
    authRequest: RequirementDialog,
    session: SdkSession
): j4.p_2<AccessToken> {
    return requestAuthToken(authRequest, session)
        .m { task -> requireValidGrant(task) }
}

private fun requireValidGrant(task: j4.p_2<AccessToken>): j4.p_2<AccessToken> {
    // Every unsuccessful outcome is rewritten to ACCESS_TOKEN_INVALID_GRANT, so the original error
    // is lost.
    if (!TaskUtil.isSuccessful(task)) {
        return j4.p_2.j.r(
            PaymentException(
                PayErrorCode.ACCESS_TOKEN_INVALID_GRANT
            )
        )
    }
    return task
}

// True when checks are not skipped and the last check lies within the token's refresh window.
private fun isRecentlyChecked(session: SdkSession, token: AccessToken): Boolean {
    return (!session.skipCheck
            && TimeUtils.getCurrentTimeSeconds() - session.lastCheckTime <= token.refreshWindow)
}

private fun retryOnInvalidGrant(
    task: j4.p_2<AccessToken>,
    authRequest: RequirementDialog,
    session: SdkSession
): j4.p_2<AccessToken> {
    val e = task.q()
    // Only ACCESS_TOKEN_INVALID_GRANT earns a second attempt. getValidToken reaches this once, so
    // the retry never loops.
    if (e is PaymentException && e.errorCode == PayErrorCode.ACCESS_TOKEN_INVALID_GRANT) {
        return requestTokenWithRetry(authRequest, session)
    }
    return task
}
