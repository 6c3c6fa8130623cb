/*
 * Runs the account-security and swap-token flows. Each public entry point hands a private worker
 * to AsyncHelper.runAsync, and each worker resolves the app id, validates its inputs, calls
 * AccountSecurityApi and turns a failed response into an AuthException. Most workers send the
 * active session's access token from readAuthToken; requestVerification, fetchSwapToken and the
 * session exchange do not. Workers share state through SecurityTokenStore: verifyCode stores the
 * verifier token that changePassword and unbindPassword read, bindWithCredential and
 * loginCredential store the identity token that unbindPassword and unbindAccount read, and
 * fetchSwapToken stores the OpenID that restoreSwapSession needs. The swap-session path runs
 * prepareSwapSession, then exchangeSwapToken in the background, then handleSwapResult on the UI
 * thread.
 */
package accountsecurity

import android.app.Activity
import auth.responses.AccessTokenResponse
import com.zalsabex.sdk.Session
import com.zalsabex.sdk.Session.SessionCallback
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.SdkFacade.PluginCallback
import com.zalsabex.sdk.SessionState
import com.zalsabex.sdk.account.security.model.SecurityVerifierBindInfo
import com.zalsabex.sdk.account.security.model.SwapTokenInfo
import com.zalsabex.sdk.cache.TokenCache
import com.zalsabex.sdk.exts.continueOnUiThread
import com.zalsabex.sdk.helper.AccountUtils
import com.zalsabex.sdk.helper.AsyncHelper
import com.zalsabex.sdk.helper.LocaleUtils
import com.zalsabex.sdk.networking.ResultCode
import com.ixtefen.pay.android.ErrorCode2
import errors.AuthException
import bolts.Task
import verification.Credential
import verification.Recipient
import plugin.PluginResult
import java.util.Locale

/**
 * Holds no fields of its own; all state carried between calls lives in SecurityTokenStore and in
 * Session.
 */
internal object SwapTokenApi {

    fun bindSecurityVerifier(
        activity: Activity,
        callback: PluginCallback<PluginResult>,
    ) {
        AsyncHelper.runAsync(activity, callback) { bindVerifier() }
    }

    fun requestVerificationCode(
        activity: Activity,
        region: String,
        locale: Locale,
        recipient: Recipient?,
        callback: PluginCallback<PluginResult>,
    ) {
        // The worker calls sendSwapOtp without an access token, unlike sendVerificationCode, which
        // needs a valid session token and calls sendBindOtp.
        AsyncHelper.runAsync(activity, callback) { requestVerification(recipient, region, locale) }
    }

    fun submitOtp(
        activity: Activity,
        otp: String,
        recipient: Recipient?,
        callback: PluginCallback<PluginResult>,
    ) {
        // The worker stores the verifier token that changeSecondaryPassword and
        // unbindSecondaryPassword later validate and send, so this call has to succeed before
        // either of them.
        AsyncHelper.runAsync(activity, callback) { verifyCode(otp, recipient) }
    }

    fun bindAccount(
        activity: Activity,
        credential: Credential.OtpCredential,
        recipient: Recipient?,
        callback: PluginCallback<PluginResult>,
    ) {
        // On success the worker stores the identity token that unbindSecondaryPassword and
        // unbindSwapAccount then read.
        AsyncHelper.runAsync(activity, callback) { bindWithCredential(credential, recipient) }
    }

    fun loginWithCredential(
        activity: Activity,
        credential: Credential.SecondaryPasswordCredential,
        callback: PluginCallback<PluginResult>,
    ) {
        // Uses the same verifyIdentity call as bindAccount, but with no recipient; a success
        // likewise stores the identity token.
        AsyncHelper.runAsync(activity, callback) { loginCredential(credential) }
    }

    fun requestSwapToken(
        activity: Activity,
        otp: String,
        recipient: Recipient?,
        callback: PluginCallback<PluginResult>,
    ) {
        // First step of the swap: the OpenID stored by this call is the one restoreSwapSession
        // later exchanges.
        AsyncHelper.runAsync(activity, callback) { fetchSwapToken(otp, recipient) }
    }

    fun refreshSwapInfo(activity: Activity, callback: PluginCallback<PluginResult>) {
        // The worker sends cancelBindRequest with the access token and changes nothing in
        // SecurityTokenStore.
        AsyncHelper.runAsync(activity, callback) { fetchSwapInfo() }
    }

    fun changeSecondaryPassword(
        activity: Activity,
        recipient: Recipient?,
        secondaryPassword: String,
        callback: PluginCallback<PluginResult>,
    ) {
        AsyncHelper.runAsync(activity, callback) { changePassword(secondaryPassword, recipient) }
    }

    fun unbindSecondaryPassword(
        activity: Activity,
        recipient: Recipient?,
        callback: PluginCallback<PluginResult>,
    ) {
        AsyncHelper.runAsync(activity, callback) { unbindPassword(recipient) }
    }

    fun unbindSwapAccount(activity: Activity, callback: PluginCallback<PluginResult>) {
        AsyncHelper.runAsync(activity, callback) { unbindAccount() }
    }

    /**
     * Does not go through AsyncHelper: the Task chain reports to the SessionCallback itself, and
     * because prepareSwapSession always returns a Task, every outcome, validation failures
     * included, reaches handleSwapResult.
     */
    fun restoreSwapSession(activity: Activity, callback: SessionCallback) {
        val session = SdkFacade.restoreOrCreateSession()
        val task = prepareSwapSession(session)
        task.continueOnUiThread { t -> handleSwapResult(session, callback, activity, t) }
    }

    fun sendVerificationCode(
        activity: Activity,
        region: String,
        locale: Locale,
        recipient: Recipient?,
        callback: PluginCallback<PluginResult>,
    ) {
        // Bind-side OTP: needs a valid access token, whereas requestVerificationCode sends none.
        AsyncHelper.runAsync(activity, callback) { prepareOtp(recipient, region, locale) }
    }

    @Throws(AuthException::class)
    private fun prepareOtp(recipient: Recipient?, region: String, locale: Locale): String {
        val appId = AccountUtils.resolveAppId(SdkFacade.getAppContext())
        // The appId!! and recipient!! below throw NullPointerException rather than AuthException
        // if a null gets past these checks.
        InputValidator.validateAppId(appId)
        InputValidator.validateRecipient(recipient)

        // E-mail recipients carry no region; otherwise fall back to the default region
        val response = AccountSecurityApi.sendBindOtp(
            appId!!,
            if (recipient is Recipient.EmailRecipient) null else region.ifEmpty { LocaleUtils.getDefaultRegion() },
            readAuthToken(),
            locale,
            recipient!!,
        )
        return ResponseHelper.checkResponse(response)
    }

    /**
     * Returns the parsed SecurityVerifierBindInfo instead of "Success", so it checks isSuccess
     * itself rather than calling ResponseHelper.
     */
    @Throws(AuthException::class)
    private fun bindVerifier(): SecurityVerifierBindInfo {
        val appId = AccountUtils.resolveAppId(SdkFacade.getAppContext())
        InputValidator.validateAppId(appId)

        // The app id is validated before readAuthToken runs as an argument, so an invalid app id
        // is checked before the session token.
        val response = AccountSecurityApi.getBindInfo(appId!!, readAuthToken())
        if (!response.isSuccess) {
            throw ResponseErrorMapper.fromResponse(response)
        } else {
            return SecurityVerifierBindInfo(response)
        }
    }

    @Throws(AuthException::class)
    private fun requestVerification(recipient: Recipient?, region: String, locale: Locale): String {
        val appId = AccountUtils.resolveAppId(SdkFacade.getAppContext())
        InputValidator.validateAppId(appId)
        InputValidator.validateRecipient(recipient)

        val response = AccountSecurityApi.sendSwapOtp(
            appId!!,
            if (recipient is Recipient.EmailRecipient) null else region.ifEmpty { LocaleUtils.getDefaultRegion() },
            locale,
            recipient!!,
        )
        return ResponseHelper.checkResponse(response)
    }

    /**
     * Shared by most workers; it is evaluated while the request arguments are built, so a missing
     * or invalid session token throws GOP_ERROR_TOKEN before any request is sent.
     */
    @Throws(AuthException::class)
    private fun readAuthToken(): String {
        val session = Session.getActiveSession()
        if (!Session.hasValidToken(session)) {
            throw AuthException(ErrorCode2.GOP_ERROR_TOKEN)
        }
        return session.accessToken!!.token
    }

    @Throws(AuthException::class)
    private fun verifyCode(otp: String, recipient: Recipient?): String {
        val appId = AccountUtils.resolveAppId(SdkFacade.getAppContext())
        InputValidator.validateAppId(appId)
        InputValidator.validateOtp(otp)
        InputValidator.validateRecipient(recipient)

        val response = AccountSecurityApi.verifyBindOtp(appId!!, readAuthToken(), otp, recipient!!)
        // The checks run in this order. A success flag with an empty verifierToken throws ERROR
        // even when error is empty; otherwise a non-empty error is mapped; otherwise any code
        // other than SUCCESS throws GOP_ERROR_SERVER. For example, an empty error with a
        // non-success code reaches the third branch with an empty message.
        if (response.isSuccess && response.verifierToken.isEmpty()) {
            throw AuthException(ErrorCode2.ERROR, "service respond empty security token")
        } else if (response.error.isNotEmpty()) {
            throw ResponseErrorMapper.fromResponse(response)
        } else if (response.code != ResultCode.SUCCESS.code) {
            throw AuthException(ErrorCode2.GOP_ERROR_SERVER, response.error)
        }
        // Overwrites any earlier verifier token; changePassword clears it after a success, and
        // unbindPassword clears the whole store after a success.
        SecurityTokenStore.verifierToken = response.verifierToken
        return "Success"
    }

    @Throws(AuthException::class)
    private fun bindWithCredential(credential: Credential.OtpCredential, recipient: Recipient?): String {
        val appId = AccountUtils.resolveAppId(SdkFacade.getAppContext())
        InputValidator.validateAppId(appId)
        InputValidator.validateCredential(credential)
        InputValidator.validateRecipient(recipient)

        val response = AccountSecurityApi.verifyIdentity(appId!!, readAuthToken(), credential, recipient)
        // The token is stored only on success and before checkResponse; a failure leaves the
        // previous identity token in place and then throws.
        if (response.isSuccess) {
            SecurityTokenStore.identityToken = response.identityToken
        }
        return ResponseHelper.checkResponse(response)
    }

    @Throws(AuthException::class)
    private fun loginCredential(credential: Credential.SecondaryPasswordCredential): String {
        val appId = AccountUtils.resolveAppId(SdkFacade.getAppContext())
        InputValidator.validateAppId(appId)
        InputValidator.validateCredential(credential)

        // Differs from bindWithCredential only in its credential type and in passing no recipient,
        // which is therefore never validated here.
        val response = AccountSecurityApi.verifyIdentity(appId!!, readAuthToken(), credential, null)
        if (response.isSuccess) {
            SecurityTokenStore.identityToken = response.identityToken
        }
        return ResponseHelper.checkResponse(response)
    }

    @Throws(AuthException::class)
    private fun fetchSwapToken(otp: String, recipient: Recipient?): SwapTokenInfo {
        val appId = AccountUtils.resolveAppId(SdkFacade.getAppContext())
        // Unlike the other workers, otp and recipient are checked before the app id, and no access
        // token is read.
        InputValidator.validateOtp(otp)
        InputValidator.validateRecipient(recipient)
        InputValidator.validateAppId(appId)

        val response = AccountSecurityApi.verifySwapOtp(appId!!, otp, recipient!!)
        if (!response.isSuccess) {
            throw ResponseErrorMapper.fromResponse(response)
        }
        val info = SwapTokenInfo(response)
        // prepareSwapSession needs this OpenID to be non-empty; handleSwapResult resets it to an
        // empty string after a successful exchange.
        SecurityTokenStore.setAccountSecurityOpenId(info.openId)
        return info
    }

    @Throws(AuthException::class)
    private fun fetchSwapInfo(): String {
        val appId = AccountUtils.resolveAppId(SdkFacade.getAppContext())
        InputValidator.validateAppId(appId)

        val response = AccountSecurityApi.cancelBindRequest(appId!!, readAuthToken())
        return ResponseHelper.checkResponse(response)
    }

    @Throws(AuthException::class)
    private fun changePassword(secondaryPassword: String, recipient: Recipient?): String {
        val store = SecurityTokenStore
        val verificationData = store.verifierToken
        val appId = AccountUtils.resolveAppId(SdkFacade.getAppContext())
        InputValidator.validateAppId(appId)
        // validateVerificationData is what ties this call to an earlier successful submitOtp,
        // since the token is read from the store rather than passed in.
        InputValidator.validateVerificationData(verificationData)
        InputValidator.validateSecondaryPassword(secondaryPassword)
        InputValidator.validateRecipient(recipient)

        val response =
            AccountSecurityApi.createBindRequest(appId!!, readAuthToken(), recipient!!, verificationData, secondaryPassword)
        if (response.isSuccess) {
            // Clearing the verifier token on success means a second password change needs a new
            // submitOtp round.
            store.verifierToken = ""
        }
        return ResponseHelper.checkResponse(response)
    }

    @Throws(AuthException::class)
    private fun unbindPassword(recipient: Recipient?): String {
        val store = SecurityTokenStore
        val verificationData = store.verifierToken
        val identityData = store.identityToken
        val appId = AccountUtils.resolveAppId(SdkFacade.getAppContext())
        InputValidator.validateAppId(appId)
        InputValidator.validateRecipient(recipient)
        InputValidator.validateVerificationData(verificationData)
        // Both stored tokens are needed, so this call depends on an earlier submitOtp and on
        // bindAccount or loginWithCredential.
        InputValidator.validateIdentityData(identityData)

        val response =
            AccountSecurityApi.createRebindRequest(appId!!, readAuthToken(), identityData, verificationData, recipient!!)
        if (response.isSuccess) {
            // On success the store is reset through clear() rather than field by field, as the
            // other workers do.
            store.clear()
        }
        return ResponseHelper.checkResponse(response)
    }

    @Throws(AuthException::class)
    private fun unbindAccount(): String {
        val store = SecurityTokenStore
        val identityData = store.identityToken
        val appId = AccountUtils.resolveAppId(SdkFacade.getAppContext())
        InputValidator.validateAppId(appId)
        InputValidator.validateIdentityData(identityData)

        val response = AccountSecurityApi.createUnbindRequest(appId!!, readAuthToken(), identityData)
        if (response.isSuccess) {
            // Only the identity token is reset; the verifier token is left as it was.
            store.identityToken = ""
        }
        return ResponseHelper.checkResponse(response)
    }

    // Checks the swap session, its token, the stored OpenID and the app id before exchanging the session
    private fun prepareSwapSession(session: Session?): Task<AccessTokenResponse?> {
        if (session == null) {
            // Returning a faulted Task instead of throwing keeps every failure on the continuation
            // path, so handleSwapResult reports it through the callback.
            return Task.forError(AuthException(ErrorCode2.ERROR_TOKEN_SESSION, "swap session doesn't exist"))
        }

        val swapToken = session.accessToken?.token
        val openId = SecurityTokenStore.getAccountSecurityOpenId()
        val appId = AccountUtils.resolveAppId(SdkFacade.getAppContext())

        if (swapToken.isNullOrEmpty()) {
            return Task.forError(AuthException(ErrorCode2.ERROR_TOKEN_SESSION, "invalid access token"))
        }
        // An empty OpenID is also what remains after a successful exchange, because
        // handleSwapResult resets it.
        if (openId.isEmpty()) {
            return Task.forError(AuthException(ErrorCode2.ERROR_IN_PARAMS, "invalid swap OpenID"))
        }
        if (appId.isNullOrEmpty()) {
            return Task.forError(AuthException(ErrorCode2.ERROR_TOKEN_SESSION, "invalid AppID"))
        }
        // Reaching this line means session is non-null, and the success branch of handleSwapResult
        // relies on that for session!!.
        return Task.callInBackground { exchangeSwapToken(openId, swapToken, appId) }
    }

    @Throws(AuthException::class)
    private fun exchangeSwapToken(openId: String, swapToken: String?, appId: String): AccessTokenResponse {
        return AccountSecurityApi.exchangeSession(openId, swapToken, appId)
    }

    private fun handleSwapResult(
        session: Session?,
        callback: SessionCallback,
        activity: Activity,
        task: Task<*>,
    ) {
        when {
            task.isCancelled || task.isFaulted -> {
                // A cancelled task may carry no error. In that case authError falls back to
                // NETWORK_EXCEPTION with an empty message, while the callback still receives the
                // raw, possibly null, error.
                val error = task.error
                val authError = error as? AuthException
                    ?: AuthException(ErrorCode2.NETWORK_EXCEPTION, error?.message ?: "")
                // The swap session is closed when it exists; otherwise a new empty session is
                // built only to carry the closed state and code.
                val failedSession = session ?: Session.Builder().build()
                failedSession.closeWithState(SessionState.CLOSED_WITH_ERROR, authError.errorCode.code)
                callback.onSessionProcessed(failedSession, error)
            }

            else -> {
                // A task that is neither faulted nor cancelled can only come from
                // exchangeSwapToken, so its result is an AccessTokenResponse.
                val response = task.result!! as AccessTokenResponse
                if (response.error.isNotEmpty()) {
                    val error = ResponseErrorMapper.fromResponse(response)
                    // Only a session-token error drops the active session and clears the swap
                    // session; any other error leaves both in place and is only reported.
                    if (error.errorCode == ErrorCode2.ERROR_TOKEN_SESSION) {
                        Session.setActive(null)
                        session?.clear()
                    }

                    // A new session, not the swap session, is closed and handed to the callback on
                    // this path.
                    Session.Builder().build()
                        .closeWithState(SessionState.CLOSED_WITH_ERROR, error.errorCode.code)
                        .also { callback.onSessionProcessed(it, error) }
                } else {
                    // session!! holds here because prepareSwapSession returns a faulted task when
                    // session is null.
                    val sessionToken = response.toSessionToken(session!!)
                    TokenCache.createDefault().saveToken(sessionToken)
                    session.clear()
                    // With the OpenID reset, a repeat restoreSwapSession fails with
                    // ERROR_IN_PARAMS until fetchSwapToken stores a new one.
                    SecurityTokenStore.setAccountSecurityOpenId("")
                    // tryRestoreSession runs after the new token has been saved. On true,
                    // authorizeSession takes over with the same callback; otherwise the callback
                    // receives a new session closed with LOGIN_FAILED and no error object.
                    if (SdkFacade.tryRestoreSession(activity)) {
                        SdkFacade.authorizeSession(activity, callback)
                    } else {
                        Session.Builder().build()
                            .closeWithState(SessionState.CLOSED_WITH_ERROR, ErrorCode2.LOGIN_FAILED.code)
                            .also { callback.onSessionProcessed(it, null) }
                    }
                }
            }
        }
    }
}
