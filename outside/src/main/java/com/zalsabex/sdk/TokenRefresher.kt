/*
 * Produces a Task that yields an access token for a session or fails with an AuthException.
 * refreshSession returns the stored token at once when needsRefresh holds. Otherwise it may run a
 * per-type strategy picked by selectRefreshStrategy, then verify the current token with
 * LoginTokenService. On ACCESS_TOKEN_INVALID_GRANT it tries again through refreshWithFallback.
 * Finally it either stores the outcome in session.tokenCache or clears the session.
 */
package com.zalsabex.sdk

import android.text.TextUtils
import androidx.lifecycle.ProcessLifecycleOwner
import bolts.Task
import com.zalsabex.sdk.cache.AccountCredentialCache
import com.zalsabex.sdk.cache.FallbackCredentialStore
import com.zalsabex.sdk.exts.isPending
import com.zalsabex.sdk.helper.AccountUtils
import com.zalsabex.sdk.networking.ErrorCodeMapper
import com.zalsabex.sdk.networking.service.LoginTokenService
import com.ixtefen.pay.android.ErrorCode2
import token.AccessToken
import errors.AuthException
import java.util.concurrent.TimeUnit

// Refreshes access tokens; different logic is applied per token type.

// true while no refresh is pending and the last refresh is still within the token's refresh window
private fun needsRefresh(session: Session, accessToken: AccessToken): Boolean {
    // Example: lastRefreshTime 1000, now 1500 and refreshWindow 600 give 500 <= 600, so when
    // refreshPending is false the current token is reused unchanged.
    return !session.refreshPending &&
            AccountUtils.nowSeconds() - session.lastRefreshTime <= accessToken.refreshWindow
}

/**
 * Refreshes the session's access token when needed.
 *
 * @param authRequest request used when the token has to be obtained again
 */
fun refreshSession(session: Session, authRequest: AuthRequest): Task<AccessToken> {
    // A missing token fails right away with ERROR_IN_PARAMS, and the session is neither refreshed
    // nor cleared.
    val token = session.accessToken
        ?: return Task.forError(
            AuthException(
                ErrorCode2.ERROR_IN_PARAMS,
                "tokenValue is null"
            )
        )

    // token type 4: restore missing cached credentials from the fallback store
    if (token.tokenType == 4 && TextUtils.isEmpty(AccountCredentialCache.getInstance().uid)) {
        val username = FallbackCredentialStore.getInstance(SdkFacade.getAppContext()).username
        val password = FallbackCredentialStore.getInstance(SdkFacade.getAppContext()).password

        // Both values must be non-empty; a NumberFormatException from save is only printed, so the
        // refresh goes on either way.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            try {
                AccountCredentialCache.getInstance().save(username, password)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
    }

    if (needsRefresh(session, token)) {
        return Task.forResult(token)
    }

    // Starts as a cancelled task so the continuation chain still runs, and reaches server
    // verification, when no strategy is started.
    var task: Task<AccessToken> = Task.cancelled()

    // only refresh through the platform strategy within two days of issuedAt
    if (token.issuedAt - AccountUtils.nowSeconds() < TimeUnit.DAYS.toSeconds(2)) {
        task = selectRefreshStrategy(authRequest, session)
    }

    return task
        .continueWithTask { t ->
            if (t.isPending) {
                return@continueWithTask Task.forResult(t.result)
            }

            (t.error as? AuthException)?.also {
                // Throwing inside a bolts continuation faults the resulting task with this
                // exception, so a guest-login error skips verification.
                if (it.errorCode == ErrorCode2.ERROR_GUEST_LOGIN) {
                    throw it
                }
            }

            // otherwise verify the current token with the server
            if (token.value.isEmpty()) {
                return@continueWithTask Task.forError<AccessToken>(AuthException(ErrorCode2.ERROR_IN_PARAMS, "access token is empty"))
            }

            Task.callInBackground {
                LoginTokenService.verifyToken(token.value)
            }.continueWithTask { completedTask ->
                return@continueWithTask if (completedTask.isFaulted) {
                    Task.forError(
                        AuthException(
                            ErrorCode2.GOP_ERROR_SERVER,
                            completedTask.error?.message ?: ""
                        )
                    )
                } else if (completedTask.isCancelled) {
                    Task.forError(AuthException(ErrorCode2.UNKNOWN_ERROR))
                } else {
                    val rsp = completedTask.result
                    val msg = rsp.optString("error", "")

                    // A non-empty "error" field is mapped to an error code by ErrorCodeMapper;
                    // otherwise the token is rebuilt from the response through fromJson.
                    if (msg.isNotEmpty()) {
                        return@continueWithTask Task.forError(
                            AuthException(
                                ErrorCodeMapper.mapErrorString(msg),
                                msg
                            )
                        )
                    } else {
                        return@continueWithTask Task.forResult(token.fromJson(rsp))
                    }
                }
            }
        }.continueWithTask {
            if (it.isFaulted) {
                (it.error as? AuthException)?.also { exception ->
                    if (exception.errorCode == ErrorCode2.ERROR_GUEST_LOGIN) {
                        throw exception
                    }
                }

                // Only ACCESS_TOKEN_INVALID_GRANT triggers one more strategy attempt; any other
                // outcome is passed on unchanged.
                return@continueWithTask it.error
                    .takeIf { error ->
                        error is AuthException &&
                                error.errorCode == ErrorCode2.ACCESS_TOKEN_INVALID_GRANT
                    }
                    ?.let { refreshWithFallback(authRequest, session) }
                    ?: it
            }

            return@continueWithTask it
        }.continueWithTask { t ->
            if (t.isPending) {
                run {
                    // A task for which isPending holds has its result kept in the session's token
                    // cache.
                    session.tokenCache.store(t.result)
                }
            } else if (t.isFaulted) {
                val e = t.error
                // Example: issuedAt 100 and now 200 clear the session on any failure; otherwise
                // only the three codes below clear it.
                if (token.issuedAt < AccountUtils.nowSeconds()) {
                    session.clearSession()
                } else {
                    if (e is AuthException) {
                        if (e.errorCode == ErrorCode2.ACCESS_TOKEN_INVALID_GRANT ||
                            e.errorCode == ErrorCode2.ERROR_TOKEN_SESSION ||
                            e.errorCode == ErrorCode2.ERROR_GUEST_LOGIN
                        ) {
                            session.clearSession()
                        }
                    }
                }
            }

            // Returns the same task, so the caller sees the outcome after these side effects.
            t
        }
}

private fun selectRefreshStrategy(
    authRequest: AuthRequest,
    session: Session
): Task<AccessToken> {
    val token = session.accessToken
    // A null token or type 3 goes to GuestRefresher; types 1 and 4 use AuthCodeRefresher, type 5
    // uses LifecycleRefresher, and any other type yields a cancelled task.
    if (token != null && token.tokenType != 3) {
        when (token.tokenType) {
            1, 4 -> return AuthCodeRefresher.refresh(session)
            // Passes the process-wide lifecycle owner rather than an activity's.
            5 -> return LifecycleRefresher.refresh(
                ProcessLifecycleOwner.get(),
                session
            )
            else -> return Task.cancelled()
        }
    }

    return GuestRefresher.refresh(authRequest, session)
}

private fun refreshWithFallback(
    authRequest: AuthRequest,
    session: Session
): Task<AccessToken> {
    return selectRefreshStrategy(authRequest, session)
        .continueWithTask {
            // Passed through when isPending holds; every other outcome, including the strategy's
            // own error, becomes ACCESS_TOKEN_INVALID_GRANT.
            if (it.isPending) {
                return@continueWithTask it
            }

            Task.forError(AuthException(ErrorCode2.ACCESS_TOKEN_INVALID_GRANT))
        }
}
