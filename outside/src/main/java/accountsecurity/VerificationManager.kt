/*
 * Runs account-security requests against AccountSecurityApi for the app ID resolved from the
 * platform context: OTP send and verify, credential bind and unbind, secondary-password change,
 * status and account-info lookup, and a session swap. Each public method hands a private request
 * function to AsyncRunner.run with the activity and callback. That function validates its inputs
 * through RecipientValidator, calls the API, and either throws an AuthException or returns a
 * result. Calls share state only through TokenStore: verifyOtp stores the verifier token, the bind
 * calls store the identity token, and confirmOtpRequest stores the OpenID, so those steps must
 * succeed before the calls that read them. loginWithSession swaps the active session's token
 * through a bolts Task and then restarts login.
 */
package accountsecurity

import android.app.Activity
import app.storage.TokenCache
import auth.response.AccessTokenResponse
import com.zalsabex.sdk.LoginSession
import com.zalsabex.sdk.LoginSession.SessionCallback
import com.zalsabex.sdk.PlatformSdk
import com.zalsabex.sdk.PlatformSdk.ResultCallback
import com.ixtefen.pay.android.ErrorCode2
import java.util.Locale
import login.SessionStatus
import model.AccountInfo
import model.ConfirmResult
import model.Credential
import model.Recipient
import com.zalsabex.sdk.networking.ResultCode
import errors.AuthException
import result.PayResult
import bolts.Task
import taskutil.TaskUtil
import com.zalsabex.sdk.helper.AccountUtils
import util.AsyncRunner
import util.DefaultRegion

/**
 * Holds no fields of its own; every call reads the login session and TokenStore when it runs, so a
 * result depends on what earlier calls left stored.
 */
object VerificationManager {
    /**
     * Reads authToken as an argument after validation, so a bad app ID or recipient is reported
     * before a missing login session would be.
     */
    private fun sendOtpRequest(recipient: Recipient, region: String, locale: Locale): String {
        val appId = AccountUtils.resolveAppId(PlatformSdk.getAppContext())
        RecipientValidator.validateAppId(appId)
        RecipientValidator.validateRecipient(recipient)
        // An email recipient always sends a null region; any other recipient with region "" uses
        // DefaultRegion.get(), and a non-empty region such as "TH" is passed through unchanged.
        val resolvedRegion = when (recipient) {
            is Recipient.EmailRecipient -> null
            else -> {
                if (region.isEmpty()) DefaultRegion.get() else region
            }
        }
        val response =
            AccountSecurityApi.sendOtp(appId!!, resolvedRegion, authToken, locale, recipient)
        return ResponseChecker.getResultMessage(response)
    }

    /**
     * Checks success itself instead of using ResponseChecker because it needs the response to
     * build AccountInfo.
     */
    private fun fetchAccountInfo(): AccountInfo {
        val appId = AccountUtils.resolveAppId(PlatformSdk.getAppContext())
        RecipientValidator.validateAppId(appId)
        val response = AccountSecurityApi.getAccountInfo(appId!!, authToken)
        if (!response.isSuccessResponse()) {
            throw ErrorMapper.mapError(response)
        }
        return AccountInfo(response)
    }

    /**
     * Applies the same region rule as sendOtpRequest, but never reads authToken, so it runs
     * without a valid login session.
     */
    private fun resendOtpRequest(recipient: Recipient, region: String, locale: Locale): String {
        val appId = AccountUtils.resolveAppId(PlatformSdk.getAppContext())
        RecipientValidator.validateAppId(appId)
        RecipientValidator.validateRecipient(recipient)
        val resolvedRegion = when (recipient) {
            is Recipient.EmailRecipient -> null
            else -> {
                if (region.isEmpty()) DefaultRegion.get() else region
            }
        }
        val response =
            AccountSecurityApi.resendOtp(appId!!, resolvedRegion, locale, recipient)
        return ResponseChecker.getResultMessage(response)
    }

    /**
     * Evaluated on every read, so a session that stops being valid between two calls makes the
     * next read throw AuthException with GOP_ERROR_TOKEN.
     */
    @get:Throws(AuthException::class)
    private val authToken: String
        /**
         * Gets the auth token of the current login session; throws when the session is not valid.
         */
        get() {
            val currentSession = LoginSession.getCurrentSession()
            if (LoginSession.isValid(currentSession)) {
                return currentSession.tokenValue!!.authToken
            } else {
                throw AuthException(ErrorCode2.GOP_ERROR_TOKEN)
            }
        }

    /**
     * Stores the verifier token that changeSecondaryPasswordRequest and unbindRecipientRequest
     * read.
     */
    private fun verifyOtp(otp: String, recipient: Recipient): String {
        val appId = AccountUtils.resolveAppId(PlatformSdk.getAppContext())
        RecipientValidator.validateAppId(appId)
        RecipientValidator.validateOtp(otp)
        RecipientValidator.validateRecipient(recipient)
        val response =
            AccountSecurityApi.verifyOtp(appId!!, authToken, otp, recipient)
        // The checks run in order: a success with an empty verifier token gives ERROR, then any
        // non-empty error text is mapped, then a code other than SUCCESS gives GOP_ERROR_SERVER.
        // For example, code SUCCESS, error "" and token "abc" passes all three, and "abc" is
        // stored.
        if (response.isSuccessResponse && response.verifierToken.isEmpty()) {
            throw AuthException(ErrorCode2.ERROR, "service respond empty security token")
        }
        if (response.error.length > 0) {
            throw ErrorMapper.mapError(response)
        }
        if (response.code != ResultCode.SUCCESS.code) {
            throw AuthException(ErrorCode2.GOP_ERROR_SERVER, response.error)
        }
        // Reached only after every check passes, so a failed verification keeps whatever verifier
        // token was stored before.
        TokenStore.setVerifierToken(response.verifierToken)
        return "Success"
    }

    /**
     * Binds the credential for the recipient and stores the identity token
     * returned on success.
     */
    private fun bindCredentialToRecipient(
        credential: Credential.OtpCredential,
        recipient: Recipient
    ): String {
        val appId = AccountUtils.resolveAppId(PlatformSdk.getAppContext())
        RecipientValidator.validateAppId(appId)
        RecipientValidator.validateCredential(credential)
        RecipientValidator.validateRecipient(recipient)
        val response =
            AccountSecurityApi.bindCredential(appId!!, authToken, credential, recipient)
        // The identity token is stored before ResponseChecker runs. On failure nothing is stored,
        // ResponseChecker throws the mapped error, and the earlier identity token stays in
        // TokenStore.
        if (response.isSuccessResponse) {
            TokenStore.setIdentityToken(response.identityToken)
        }
        return ResponseChecker.getResultMessage(response)
    }

    /**
     * Binds with a null recipient and keeps the same identity-token rule as
     * bindCredentialToRecipient.
     */
    private fun bindAccountCredentialOnly(credential: Credential.AccountCredential): String {
        val appId = AccountUtils.resolveAppId(PlatformSdk.getAppContext())
        RecipientValidator.validateAppId(appId)
        RecipientValidator.validateCredential(credential)
        val response =
            AccountSecurityApi.bindCredential(appId!!, authToken, credential, null)
        if (response.isSuccessResponse) {
            TokenStore.setIdentityToken(response.identityToken)
        }
        return ResponseChecker.getResultMessage(response)
    }

    /**
     * Confirms the OTP and stores the OpenID of the result.
     */
    private fun confirmOtpRequest(otp: String, recipient: Recipient): ConfirmResult {
        // Validates the OTP and recipient before the app ID and sends no auth token, so it works
        // without a valid login session.
        val appId = AccountUtils.resolveAppId(PlatformSdk.getAppContext())
        RecipientValidator.validateOtp(otp)
        RecipientValidator.validateRecipient(recipient)
        RecipientValidator.validateAppId(appId)
        val response =
            AccountSecurityApi.confirmOtp(appId!!, otp, recipient)
        if (!response.isSuccessResponse) {
            throw ErrorMapper.mapError(response)
        }
        val result = ConfirmResult(response)
        // createSwapTask reads this OpenID and rejects an empty one, so loginWithSession depends
        // on this call having succeeded first.
        TokenStore.saveAccountSecurityOpenId(result.openId)
        return result
    }

    /**
     * Reports only success or failure; nothing else from the response is returned.
     */
    private fun fetchStatusRequest(): String {
        val appId = AccountUtils.resolveAppId(PlatformSdk.getAppContext())
        RecipientValidator.validateAppId(appId)
        val response = AccountSecurityApi.fetchStatus(appId!!, authToken)
        return ResponseChecker.getResultMessage(response)
    }

    /**
     * Sets the secondary password. Needs the stored verifier token,
     * which is cleared on success.
     */
    private fun changeSecondaryPasswordRequest(
        secondaryPassword: String,
        recipient: Recipient
    ): String {
        // The verifier token comes from an earlier verifyOtp and is read before any validation.
        val tokenStore = TokenStore
        val verifierToken = tokenStore.verifierToken
        val appId = AccountUtils.resolveAppId(PlatformSdk.getAppContext())
        RecipientValidator.validateAppId(appId)
        RecipientValidator.validateVerifierToken(verifierToken)
        RecipientValidator.validatePassword(secondaryPassword)
        RecipientValidator.validateRecipient(recipient)
        val response =
            AccountSecurityApi.changeSecondaryPassword(
                appId!!, authToken,
                recipient, verifierToken, secondaryPassword
            )
        // Cleared only on success, so a failed change can be retried with the same token, while a
        // second change needs a new verifyOtp.
        if (response.isSuccessResponse) {
            tokenStore.setVerifierToken("")
        }
        return ResponseChecker.getResultMessage(response)
    }

    /**
     * Needs both the verifier token from verifyOtp and the identity token from a bind call.
     */
    private fun unbindRecipientRequest(recipient: Recipient): String {
        val tokenStore = TokenStore
        val verifierToken = tokenStore.verifierToken
        val identityToken = tokenStore.identityToken
        val appId = AccountUtils.resolveAppId(PlatformSdk.getAppContext())
        RecipientValidator.validateAppId(appId)
        RecipientValidator.validateRecipient(recipient)
        RecipientValidator.validateVerifierToken(verifierToken)
        RecipientValidator.validateIdentityToken(identityToken)
        val response =
            AccountSecurityApi.unbindRecipient(
                appId!!, authToken,
                identityToken, verifierToken, recipient
            )
        if (response.isSuccessResponse) {
            // Calls TokenStore.clear() on success, unlike the other requests, which each reset a
            // single token.
            tokenStore.clear()
        }
        return ResponseChecker.getResultMessage(response)
    }

    private fun unbindAccountRequest(): String {
        val tokenStore = TokenStore
        val identityToken = tokenStore.identityToken
        val appId = AccountUtils.resolveAppId(PlatformSdk.getAppContext())
        RecipientValidator.validateAppId(appId)
        RecipientValidator.validateIdentityToken(identityToken)
        val response =
            AccountSecurityApi.unbindAccount(appId!!, authToken, identityToken)
        // Only the identity token is reset here; a stored verifier token is left as it was.
        if (response.isSuccessResponse) {
            tokenStore.setIdentityToken("")
        }
        return ResponseChecker.getResultMessage(response)
    }

    /**
     * Handles the three outcomes of the swap task: a faulted or cancelled task, a response
     * carrying error text, and a successful token refresh.
     */
    private fun onSessionResult(
        session: LoginSession?,
        callback: SessionCallback,
        activity: Activity,
        task: Task<AccessTokenResponse>
    ) {
        // A cancelled or faulted swap is reported as a closed session. Errors that are not
        // AuthException become NETWORK_EXCEPTION, so the status always carries a ErrorCode2.
        if (task.isCancelled || task.isFaulted) {
            val error = task.error
            // For example, a faulted task holding an IOException puts NETWORK_EXCEPTION's code in
            // the status, while the callback still receives the raw IOException as its error.
            val exception =
                if (error !is AuthException) AuthException(
                    ErrorCode2.NETWORK_EXCEPTION,
                    error?.message ?: ""
                ) else error
            // With no session to report on, a newly built session carries the closed status.
            val output = session ?: LoginSession.Builder().build()
            output.withStatus(
                SessionStatus.CLOSED_WITH_ERROR,
                exception.errorCode.code
            )
            callback.onSessionProcessed(output, error)
            return
        }
        // Not faulted or cancelled here, so the task holds a result.
        val response = task.result!!
        // A token-session error from the swap drops the current session
        val exception: AuthException
        if (response.error.length > 0) {
            exception = ErrorMapper.mapError(response)
            // Only ERROR_TOKEN_SESSION drops and invalidates the current session; other mapped
            // errors leave it in place. Either way the callback gets a fresh closed session, not
            // the original.
            if (exception.errorCode == ErrorCode2.ERROR_TOKEN_SESSION) {
                LoginSession.setCurrentSession(null)
                session!!.invalidate()
            }
            callback.onSessionProcessed(
                LoginSession.Builder().build()
                    .withStatus(
                        SessionStatus.CLOSED_WITH_ERROR,
                        exception.errorCode.code
                    ), exception
            )
        } else {
            // Succeeded
            val refreshedToken = response.toTokenValue(session!!)
            // The refreshed token is saved to the default TokenCache before the old session is
            // invalidated. The OpenID is reset to "", so a further swap needs a new
            // confirmOtpRequest.
            TokenCache.createDefault().save(refreshedToken)
            session.invalidate()
            TokenStore.saveAccountSecurityOpenId("")
            // If tryRestoreSession returns false, the callback gets LOGIN_FAILED with a null error
            // instead of a login attempt.
            if (PlatformSdk.tryRestoreSession(activity)) {
                // Log in again
                PlatformSdk.login(activity, callback)
            } else {
                // Login could not be started, report the failure
                callback.onSessionProcessed(
                    LoginSession.Builder().build().withStatus(
                        SessionStatus.CLOSED_WITH_ERROR,
                        ErrorCode2.LOGIN_FAILED.code
                    ), null
                )
            }
        }
    }

    /**
     * Failed preconditions come back as faulted tasks instead of exceptions, so onSessionResult
     * handles every failure in one path. The checks run in order: no session, an empty token, an
     * empty OpenID (ERROR_IN_PARAMS), then a null or empty app ID.
     */
    private fun createSwapTask(session: LoginSession?): Task<AccessTokenResponse> {
        if (session == null) {
            return Task.forError(
                AuthException(
                    ErrorCode2.ERROR_TOKEN_SESSION,
                    "swap session doesn't exist"
                )
            )
        }
        // Reads the token straight from the given session and never checks LoginSession.isValid,
        // unlike authToken.
        val token = session.tokenValue?.authToken
        val openId = TokenStore.accountSecurityOpenId
        val appId = AccountUtils.resolveAppId(PlatformSdk.getAppContext())
        if (token == null || token.isEmpty()) {
            return Task.forError(
                AuthException(
                    ErrorCode2.ERROR_TOKEN_SESSION,
                    "invalid access token"
                )
            )
        } else if (openId.isEmpty()) {
            return Task.forError(
                AuthException(
                    ErrorCode2.ERROR_IN_PARAMS,
                    "invalid swap OpenID"
                )
            )
        } else if (appId == null || appId.isEmpty()) {
            return Task.forError(
                AuthException(
                    ErrorCode2.ERROR_TOKEN_SESSION,
                    "invalid AppID"
                )
            )
        }

        // Any exception thrown by swapSession faults the task, which reaches onSessionResult
        // through the faulted branch.
        val swapTask = Task.callInBackground {
            fetchSwapData(openId, token, appId)
        }
        return swapTask
    }

    private fun fetchSwapData(openId: String, token: String, appId: String): AccessTokenResponse {
        return AccountSecurityApi.swapSession(openId, token, appId)
    }

    /**
     * A mapped AuthException thrown by fetchAccountInfo leaves the lambda inside AsyncRunner.run,
     * which also receives the activity and callback.
     */
    fun getAccountInfo(activity: Activity, callback: ResultCallback<PayResult<AccountInfo?>?>) {
        AsyncRunner.run(activity, callback) { fetchAccountInfo() }
    }

    /**
     * Runs resendOtpRequest, which sends no auth token; requestOtpForRegion is the variant that
     * needs a valid login session.
     */
    fun requestOtp(
        activity: Activity,
        region: String,
        locale: Locale,
        recipient: Recipient,
        callback: ResultCallback<PayResult<String?>?>
    ) {
        AsyncRunner.run(
            activity,
            callback
        ) { resendOtpRequest(recipient, region, locale) }
    }


    /**
     * A success here stores the verifier token that changeSecondaryPassword and unbindRecipient
     * need.
     */
    fun submitOtp(
        activity: Activity,
        otp: String,
        recipient: Recipient,
        callback: ResultCallback<PayResult<String?>?>
    ) {
        AsyncRunner.run(
            activity,
            callback
        ) { verifyOtp(otp, recipient) }
    }

    /**
     * A success stores the identity token that unbindRecipient and unbindAccount need.
     */
    fun bindCredential(
        activity: Activity,
        credential: Credential.OtpCredential,
        recipient: Recipient,
        callback: ResultCallback<PayResult<String?>?>
    ) {
        AsyncRunner.run(
            activity,
            callback
        ) { bindCredentialToRecipient(credential, recipient) }
    }

    fun bindAccountCredential(
        activity: Activity,
        credential: Credential.AccountCredential,
        callback: ResultCallback<PayResult<String?>?>
    ) {
        AsyncRunner.run(
            activity,
            callback
        ) { bindAccountCredentialOnly(credential) }
    }

    /**
     * A success stores the OpenID that loginWithSession needs.
     */
    fun confirmOtp(
        activity: Activity,
        otp: String,
        recipient: Recipient,
        callback: ResultCallback<PayResult<ConfirmResult?>?>
    ) {
        AsyncRunner.run(
            activity,
            callback
        ) { confirmOtpRequest(otp, recipient) }
    }

    fun fetchStatus(activity: Activity, callback: ResultCallback<PayResult<String?>?>) {
        AsyncRunner.run(activity, callback) { fetchStatusRequest() }
    }

    fun changeSecondaryPassword(
        activity: Activity,
        recipient: Recipient,
        secondaryPassword: String,
        callback: ResultCallback<PayResult<String?>?>
    ) {
        // The lambda swaps the argument order: the public method takes the recipient first, the
        // private request takes the password first.
        AsyncRunner.run(
            activity,
            callback
        ) { changeSecondaryPasswordRequest(secondaryPassword, recipient) }
    }

    fun unbindRecipient(
        activity: Activity,
        recipient: Recipient,
        callback: ResultCallback<PayResult<String?>?>
    ) {
        // Needs a prior successful submitOtp and bind call, since both stored tokens are
        // validated.
        AsyncRunner.run(activity, callback) { unbindRecipientRequest(recipient) }
    }

    fun unbindAccount(activity: Activity, callback: ResultCallback<PayResult<String?>?>) {
        AsyncRunner.run(activity, callback) { unbindAccountRequest() }
    }

    fun loginWithSession(activity: Activity, callback: SessionCallback) {
        // The session is read once, and that same session is passed to both the swap task and the
        // result handler.
        val session = PlatformSdk.getActiveSession()
        TaskUtil.onComplete(createSwapTask(session)) { task ->
            onSessionResult(
                session,
                callback,
                activity,
                task
            )
        }
    }

    fun requestOtpForRegion(
        activity: Activity,
        region: String,
        locale: Locale,
        recipient: Recipient,
        callback: ResultCallback<PayResult<String?>?>
    ) {
        // Runs sendOtpRequest, which reads authToken, so it fails with GOP_ERROR_TOKEN when no
        // valid login session exists.
        AsyncRunner.run(
            activity,
            callback
        ) { sendOtpRequest(recipient, region, locale) }
    }
}
