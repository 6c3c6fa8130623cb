/*
 * Produces fresh Credentials for a session as a bolts Task. refreshIfNeeded picks the path: for
 * login type 4 with an empty refresh token, a zero expiresAt or an expired refresh token, it logs
 * in again with the uid and password held in ProfileCache. Other types call AuthApi.refreshToken
 * on a background thread. Server and parse failures reach the caller as an AuthException on the
 * returned Task, with server error strings turned into ErrorCode2 values through ErrorCodeMapper.
 */
package com.zalsabex.sdk

import bolts.Task
import bolts.TaskCompletionSource
import tokens.Credentials
import com.zalsabex.sdk.cache.ProfileCache
import com.zalsabex.sdk.networking.ErrorCodeMapper
import com.zalsabex.sdk.networking.service.AuthApi
import com.ixtefen.pay.android.ErrorCode2
import grants.GrantType
import org.json.JSONObject
import errors.AuthException

object GuestTokenRefresher {

    /**
     * Logs in again with the stored uid and password. The returned Task stays pending until
     * AuthApi's callback reaches onGuestLoginResponse, and it faults at once with ERROR_IN_PARAMS
     * if either value is null or empty.
     */
    private fun refreshGuestCredentials(): Task<Credentials> {
        val uid = ProfileCache.get(GameSdk.appContext).getUid()
        val password = ProfileCache.get(GameSdk.appContext).getPassword()
        if (uid.isNullOrEmpty() || password.isNullOrEmpty()) {
            return Task.forError(
                AuthException(
                    ErrorCode2.ERROR_IN_PARAMS,
                    "guest account refresh token is invalid and cannot find uid or password"
                )
            )
        } else {
            // The completion source turns AuthApi's callback style into a Task, and
            // onGuestLoginResponse settles it exactly once.
            val taskCompletion = TaskCompletionSource<Credentials>()
            AuthApi.loginWithUid(
                uid, password, GrantType.TOKEN, GameSdk.appId
            ) { obj ->
                onGuestLoginResponse(taskCompletion, obj)
            }
            return taskCompletion.task
        }
    }

    /**
     * Settles the Task from the login reply. A null reply is a parse failure, a non-zero code is a
     * server error, and code 0 yields Credentials of type 4 built from the data object.
     */
    private fun onGuestLoginResponse(taskCompletion: TaskCompletionSource<Credentials>, obj: JSONObject?) {
        if (obj == null) {
            taskCompletion.setError(AuthException(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL))
            return
        }
        // optInt returns 0 when code is absent, so a reply with no code field goes on to the
        // success path.
        if (obj.optInt("code") != 0) {
            if (obj.has("error")) {
                // The server's error text is mapped through ErrorCodeMapper; without it the failure
                // falls back to GOP_ERROR_SERVER.
                taskCompletion.setError(AuthException(ErrorCodeMapper.fromErrorString(obj.getString("error"))))
            } else {
                taskCompletion.setError(AuthException(ErrorCode2.GOP_ERROR_SERVER))
            }
            return
        }

        // A missing data object or a fromJson exception is reported as NETWORK_RESPONSE_PARSE_FAIL
        // instead of escaping the callback.
        runCatching { Credentials.fromJson(4, obj.getJSONObject("data")) }
            .onSuccess {
                taskCompletion.setResult(it)
            }.onFailure {
                taskCompletion.setError(AuthException(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL))
            }
    }

    fun refreshIfNeeded(session: SdkSession): Task<Credentials> {
        val tokenValue = session.getTokenValue()
            ?: return Task.forError(
                AuthException(
                    ErrorCode2.ERROR_IN_PARAMS,
                    "tokenValue is null"
                )
            )

        // check guest
        if (session.loginMethod.type == 4 &&
            (tokenValue.getRefreshToken()
                .isEmpty() || tokenValue.expiresAt == 0L || tokenValue.isRefreshExpired()!!)
        ) {
            return refreshGuestCredentials()
        }

        // check other social logins
        if (tokenValue.isRefreshExpired()!!) {
            // Other login types are not renewed once the refresh token has expired, so this faults
            // with REFRESH_TOKEN_FAILED and makes no network call.
            return Task.forError(
                AuthException(
                    ErrorCode2.REFRESH_TOKEN_FAILED, "refresh token has been expired"
                )
            )
        }
        // Exceptions thrown inside this block fault the returned Task instead of reaching the
        // caller.
        return Task.callInBackground {
            // Either an exception or a null response from refreshToken becomes
            // NETWORK_RESPONSE_PARSE_FAIL.
            val refreshTokenResponse = runCatching {
                AuthApi.refreshToken(tokenValue.refreshToken)
            }.getOrNull() ?: throw AuthException(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL)

            val error = refreshTokenResponse.optString("error", "")
            if (error.isNotEmpty()) {
                // An error string that maps to UNKNOWN_ERROR is reported as REFRESH_TOKEN_FAILED
                // instead. The server text is kept as the message in either case.
                val status = ErrorCodeMapper.fromErrorString(error)
                throw AuthException(
                    if (status == ErrorCode2.UNKNOWN_ERROR) {
                        ErrorCode2.REFRESH_TOKEN_FAILED
                    } else status, error
                )
            }
            // When there is no error field, the whole response is parsed using the session's own
            // login type.
            Credentials.fromJson(
                session.loginMethod.type, refreshTokenResponse
            )
        }
    }
}
