package com.zalsabex.sdk

import com.facebook.FacebookException
import bolts.Task
import bolts.TaskCompletionSource
import token.AccessToken2
import com.zalsabex.sdk.helper.Logger
import com.zalsabex.sdk.LoginContext.LoginParams
import com.zalsabex.sdk.LoginContext.LoginResult
import com.zalsabex.sdk.networking.service.LoginTokenService
import com.facebook.AccessToken
import com.ixtefen.pay.android.ErrorCode2
import errors.AuthException

object FacebookAuthFlow {

    // Builds the Task that handles the actual network request to the auth server using the Facebook token
    private fun buildAuthTask(token: AccessToken, authRequest: LoginParams, session: Session): Task<AccessToken2> {
        // The request's outcome is copied into a separate completion source, so a response that
        // carries no credentials becomes an error instead of a null result.
        val taskCompletion = TaskCompletionSource<AccessToken2>()
        Task.callInBackground {
            // This runs inside Task.callInBackground, so an exception from the request faults the task and
            // reaches the isFaulted branch below.
            requestAuthToken(token, session, authRequest)
        }.continueWith {
            if (it.isFaulted) {
                taskCompletion.setError(it.error)
            } else if (it.isCancelled) {
                // A cancelled request is reported as an error, so callers see only success or
                // failure, and authenticate then clears the token.
                taskCompletion.setError(AuthException(ErrorCode2.UNKNOWN_ERROR))
            } else {
                it.result!!.accessToken?.let { credentials ->
                    taskCompletion.setResult(credentials)
                } ?: run {
                    // The server's code is mapped to a ErrorCode2 and its message is kept for
                    // the caller.
                    taskCompletion.setError(AuthException(ErrorCode2.fromCode(it.result!!.errorCode), it.result!!.message ?: ""))
                }
            }
            // The continuation's own value is unused; the result is delivered only through
            // taskCompletion.
            null
        }
        return taskCompletion.task
    }

    private fun requestAuthToken(token: AccessToken, session: Session, authRequest: LoginParams): LoginResult {
        return LoginTokenService.loginWithFacebook(
            token.token,
            "gop${session.appId}://auth/",
            session.appId,
            session.appKey,
            true,
            authRequest.loginOptions
        )
    }

    // Returns a Task containing the current AccessToken.
    // It resolves immediately if the token is valid, otherwise refreshes it if expired.
    // It sets the task as cancelled if no token is available or errors if the refresh fails.
    private fun currentOrRefreshedToken(): Task<AccessToken> {
        val taskCompletion = TaskCompletionSource<AccessToken>()
        AccessToken.getCurrentAccessToken()?.let { token ->
            // the token is already there
            if (!token.isExpired) {
                taskCompletion.setResult(token)
            } else {
                // refresh the token
                AccessToken.refreshCurrentAccessTokenAsync(object : AccessToken.AccessTokenRefreshCallback {
                    override fun OnTokenRefreshed(token: AccessToken?) {
                        Logger.log("facebook token refreshed")
                        if (token == null) {
                            taskCompletion.setError(
                                AuthException(
                                    ErrorCode2.REFRESH_TOKEN_FAILED,
                                    "AccessToken is null"
                                )
                            )
                        } else {
                            taskCompletion.setResult(token)
                        }
                    }

                    override fun OnTokenRefreshFailed(error: FacebookException?) {
                        error?.let {
                            Logger.log("facebook token refresh failed:${error.message}")
                        }
                        // A null error still fails the task, with an empty message.
                        taskCompletion.setError(
                            AuthException(
                                ErrorCode2.REFRESH_TOKEN_FAILED, error?.message ?: ""
                            )
                        )
                    }
                })
            }
        } ?: run {
            // With no current token the task is cancelled, not faulted, so onSuccessTask skips the
            // auth request and the token is not cleared.
            taskCompletion.setCancelled()
        }
        return taskCompletion.task
    }

    fun authenticate(authRequest: LoginParams, session: Session): Task<AccessToken2> {
        return currentOrRefreshedToken().onSuccessTask { t ->
            val oldToken = t.result!!
            buildAuthTask(oldToken, authRequest, session)
        }.continueWithTask { t ->
            if (t.isFaulted) {
                // Any fault, whether from a failed refresh or an auth rejection, clears the
                // current token so the next attempt does not reuse it.
                AccessToken.setCurrentAccessToken(null)
            }
            t
        }
    }
}
