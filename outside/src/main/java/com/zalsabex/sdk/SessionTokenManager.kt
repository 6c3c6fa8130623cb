/*
 * Produces a usable AccessToken for an SdkSession as a bolts Task chain, requesting a new token
 * near expiry and confirming the token through LoginApi.verifyToken. The entry point is
 * getValidToken. It returns the token untouched when the last check is recent; otherwise it
 * threads the task through a server check, one retry on ACCESS_TOKEN_INVALID_GRANT, and a final
 * step that caches or clears the session's token. Errors travel as faulted tasks carrying
 * AuthException codes, not as thrown exceptions. @file:JvmName gives Java callers the class name
 * SessionTokenManager.
 */
@file:JvmName("SessionTokenManager")

package com.zalsabex.sdk

import android.text.TextUtils
import app.api.LoginApi
import com.ixtefen.pay.android.ErrorCode2
import errors.AuthException
import com.zalsabex.sdk.networking.ErrorCodeMapper
import org.json.JSONException
import org.json.JSONObject
import refresh.TokenRefresher
import app.storage.AccountSessionCache
import storage.AccountStore
import bolts.Task
import com.zalsabex.sdk.exts.isPending
import token.AccessToken
import utils.TimeUtils
import java.util.concurrent.TimeUnit

private fun isExpiringSoon(token: AccessToken, seconds: Long): Boolean {
    // This is the remaining lifetime in seconds. For example, expiresAt 1000 and now 900 give 100,
    // which is under two days' 172800, so the result is true; a negative remainder also returns
    // true.
    val i = (token.expiresAt - TimeUtils.getCurrentTimeSeconds()).toInt()
    if (i < 0) {
        return true
    }
    return i < seconds
}

// Refreshes the token when it expires within two days, then validates it with the server.
fun getValidToken(session: SdkSession, authRequest: RequirementDialog): Task<AccessToken> {
    val token = session.accessToken
        ?: return Task.forError(
            AuthException(
                ErrorCode2.ERROR_IN_PARAMS,
                "tokenValue is null"
            )
        )
    ensureAccountKeys(token)
    if (isRecentlyChecked(session, token)) {
        return Task.forResult(token)
    }
    // When the token is not near expiry, the chain starts from a cancelled task, which sends the
    // next step straight to the server check with the current token.
    var first = if (isExpiringSoon(token, TimeUnit.DAYS.toSeconds(2))) requestAuthToken(
        authRequest,
        session
    ) else Task.cancelled<AccessToken>()
    // The server fallback must precede the retry so that a failed verification can trigger it, and
    // handleTokenResult runs last so that it acts on the final outcome.
    return first.continueWithTask { task -> fallbackToTokenRequest(token, task) }
        .continueWithTask { task -> retryWithRefresh(authRequest, session, task) }
        .continueWithTask { task -> handleTokenResult(session, token, task) }
}

private fun fallbackToTokenRequest(
    token: AccessToken,
    task: Task<AccessToken>
): Task<AccessToken> {
    // When isPending() is true for the previous task, its result passes through; any other
    // outcome, including a cancelled or faulted refresh, verifies the original token with the
    // server.
    return if (task.isPending()) Task.forResult(task.result) else requestTokenFromServer(
        token
    )
}

private fun retryWithRefresh(
    authRequest: RequirementDialog,
    session: SdkSession,
    task: Task<AccessToken>
): Task<AccessToken> {
    return if (task.isFaulted) retryOnInvalidGrant(
        task,
        authRequest,
        session
    ) else task
}

private fun handleTokenResult(
    session: SdkSession,
    token: AccessToken,
    task: Task<AccessToken>
): Task<AccessToken> {
    // Success replaces the cached token. A faulted result clears the access token
    // when the token is already expired, or when the error is a AuthException with
    // ACCESS_TOKEN_INVALID_GRANT or ERROR_TOKEN_SESSION. Any other error keeps it.
    if (task.isPending()) {
        session.tokenCache.store(task.result!!)
    } else if (task.isFaulted) {
        val e = task.error
        if (!isTokenExpired(token)) {
            if (e !is AuthException) {
                return task
            }
            if (e.errorCode != ErrorCode2.ACCESS_TOKEN_INVALID_GRANT
                && e.errorCode != ErrorCode2.ERROR_TOKEN_SESSION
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
            // A NumberFormatException from saveCredentials is printed and swallowed, so token
            // checking continues whether or not the keys were cached.
            AccountSessionCache.getInstance().saveCredentials(userId, secret)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }
}

private fun requestTokenFromServer(token: AccessToken): Task<AccessToken> {
    val authToken = token.authToken
    // authToken must be non-null, since !! throws otherwise; an empty one fails with
    // ERROR_IN_PARAMS before any network call.
    if (authToken!!.isEmpty()) {
        return Task.forError(
            AuthException(
                ErrorCode2.ERROR_IN_PARAMS,
                "access token is empty"
            )
        )
    }
    // callInBackground runs the verification off the calling thread. Any exception it throws, such
    // as JSONException, becomes a faulted task, which mapServerResponse maps to NETWORK_EXCEPTION.
    return Task.callInBackground { parseAccessToken(authToken) }
        .continueWithTask { task -> mapServerResponse(token, task) }
}

@Throws(JSONException::class)
private fun parseAccessToken(accessToken: String): JSONObject {
    return LoginApi.verifyToken(accessToken)
}

private fun mapServerResponse(
    token: AccessToken,
    task: Task<JSONObject>
): Task<AccessToken> {
    // Checked in this order: a fault gives NETWORK_EXCEPTION with the error's message or an empty
    // one, a cancellation gives UNKNOWN_ERROR, and otherwise the JSON is parsed.
    return if (task.isFaulted) {
        Task.forError(
            AuthException(
                ErrorCode2.NETWORK_EXCEPTION,
                (task.error?.message ?: "")
            )
        )
    } else if ((task.isCancelled)) {
        Task.forError(AuthException(ErrorCode2.UNKNOWN_ERROR))
    } else {
        parseTokenResponse(task.result!!, token)
    }
}

private fun parseTokenResponse(json: JSONObject, token: AccessToken): Task<AccessToken> {
    val errorMsg: String = json.optString("error", "")
    // Any non-empty "error" field fails the call, with its code taken from
    // ErrorCodeMapper.fromErrorString.
    if (errorMsg.length > 0) {
        return Task.forError(
            AuthException(
                ErrorCodeMapper.fromErrorString(errorMsg),
                errorMsg
            )
        )
    }
    return Task.forResult(token.parseFrom(json))
}

private fun requestAuthToken(
    authRequest: RequirementDialog,
    session: SdkSession
): Task<AccessToken> {
    val token = session.accessToken
        ?: return authenticateWithFacebook(authRequest, session)
    // A null token or login type 3 goes to authenticateWithFacebook, and types 1 and 4 use
    // TokenRefresher.refresh. Any other type yields a cancelled task, which leads the caller to
    // check the token with the server.
    if (token.loginType == 3) {
        return authenticateWithFacebook(authRequest, session)
    }
    if (token.loginType == 1 || token.loginType == 4) {
        return TokenRefresher.refresh(session)
    }
    return Task.cancelled<AccessToken>()
}

private fun requestTokenWithRetry(
    authRequest: RequirementDialog,
    session: SdkSession
): Task<AccessToken> {
    // This is used only for the single retry; its result is not passed back through
    // retryWithRefresh, so no further retry follows.
    return requestAuthToken(authRequest, session)
        .continueWithTask { task -> requireValidGrant(task) }
}

private fun requireValidGrant(task: Task<AccessToken>): Task<AccessToken> {
    // Any outcome for which isPending() is false, including cancellation, becomes
    // ACCESS_TOKEN_INVALID_GRANT, so handleTokenResult clears the access token after a failed
    // retry.
    if (!task.isPending()) {
        return Task.forError(
            AuthException(
                ErrorCode2.ACCESS_TOKEN_INVALID_GRANT
            )
        )
    }
    return task
}

// True when checks are not skipped and the last check lies within the token's refresh window.
private fun isRecentlyChecked(session: SdkSession, token: AccessToken): Boolean {
    // For example, with a refreshWindow of 3600 and a last check 3000 seconds ago, the result is
    // true and the token returns without network work. When skipCheck is set, the result is always
    // false.
    return (!session.skipCheck
            && TimeUtils.getCurrentTimeSeconds() - session.lastCheckTime <= token.refreshWindow)
}

private fun retryOnInvalidGrant(
    task: Task<AccessToken>,
    authRequest: RequirementDialog,
    session: SdkSession
): Task<AccessToken> {
    val e = task.error
    // Any other error, including other AuthException codes, passes unchanged to handleTokenResult.
    if (e is AuthException && e.errorCode == ErrorCode2.ACCESS_TOKEN_INVALID_GRANT) {
        return requestTokenWithRetry(authRequest, session)
    }
    return task
}
