/*
 * Exposes account verification, OTP, credential binding and session checks as static entry points
 * on one object. Each entry point forwards its Activity, arguments and callback to a
 * VerificationManager method and returns nothing itself, so results arrive only through the
 * supplied callbacks. Those callbacks are typed as PayResult of String, AccountInfo or
 * ConfirmResult. The OTP methods that take no locale pass null to their locale variants, which
 * then use LocaleHelper's default. Only checkSessionValidity adds logic of its own, clearing an
 * invalid session after the caller's callback has seen it.
 */
package com.zalsabex.sdk

import accountsecurity.VerificationManager
import android.app.Activity
import result.PayResult
import utils.LocaleHelper
import verification.AccountInfo
import verification.ConfirmResult
import verification.Credential
import verification.Recipient
import java.util.Locale

object SdkAuthFacade {
    @JvmStatic
    fun login(activity: Activity, callback: PlatformSdk.ResultCallback<PayResult<String>>) {
        VerificationManager.fetchStatus(activity, callback)
    }

    @JvmStatic
    fun verifySecondaryPassword(
        activity: Activity,
        recipient: Recipient,
        secondaryPassword: String,
        callback: PlatformSdk.ResultCallback<PayResult<String>>
    ) {
        VerificationManager
            .changeSecondaryPassword(activity, recipient, secondaryPassword, callback)
    }

    @JvmStatic
    fun requestRecipientOtp(
        activity: Activity,
        recipient: Recipient,
        callback: PlatformSdk.ResultCallback<PayResult<String>>
    ) {
        VerificationManager.unbindRecipient(activity, recipient, callback)
    }

    @JvmStatic
    fun requestAccountState(activity: Activity, callback: PlatformSdk.ResultCallback<PayResult<String>>) {
        VerificationManager.unbindAccount(activity, callback)
    }

    @JvmStatic
    fun sendOtp(
        activity: Activity, region: String, recipient: Recipient,
        callback: PlatformSdk.ResultCallback<PayResult<String>>
    ) {
        // Passing a null locale makes sendOtpWithLocale fall back to
        // LocaleHelper.getDefaultLocale().
        sendOtpWithLocale(activity, region, null, recipient, callback)
    }

    @JvmStatic
    fun sendOtpWithLocale(
        activity: Activity,
        region: String = "",
        locale: Locale? = null,
        recipient: Recipient,
        callback: PlatformSdk.ResultCallback<PayResult<String>>
    ) {
        // This goes to requestOtpForRegion, whereas resendOtpWithLocale sends the same arguments
        // to requestOtp.
        VerificationManager.requestOtpForRegion(
            activity,
            region,
            locale ?: LocaleHelper.getDefaultLocale(),
            recipient,
            callback
        )
    }

    @JvmStatic
    fun requestAccountDetails(activity: Activity, callback: PlatformSdk.ResultCallback<PayResult<AccountInfo>>) {
        VerificationManager.getAccountInfo(activity, callback)
    }

    @JvmStatic
    fun resendOtp(
        activity: Activity, region: String, recipient: Recipient,
        callback: PlatformSdk.ResultCallback<PayResult<String>>
    ) {
        resendOtpWithLocale(activity, region, null, recipient, callback)
    }

    @JvmStatic
    fun resendOtpWithLocale(
        activity: Activity,
        region: String = "",
        locale: Locale? = null,
        recipient: Recipient,
        callback: PlatformSdk.ResultCallback<PayResult<String>>
    ) {
        VerificationManager.requestOtp(
            activity,
            region,
            locale ?: LocaleHelper.getDefaultLocale(),
            recipient,
            callback
        )
    }

    @JvmStatic
    fun checkSessionValidity(activity: Activity, callback: SdkSession.SessionCallback) {
        // The lambda receives the session and an optional error and hands both to
        // onSessionChecked.
        VerificationManager.loginWithSession(activity) { session, e ->
            onSessionChecked(
                callback,
                session,
                e
            )
        }
    }

    private fun onSessionChecked(callback: SdkSession.SessionCallback, session: SdkSession, e: Exception?) {
        // The callback runs before any clearing, so it sees the session as checked. When
        // getSessionState() reports invalid, SdkSession.clearSession(null) follows, whether or not
        // e is set.
        callback.onSessionProcessed(session, e)
        if (session.getSessionState().isInvalid) {
            SdkSession.clearSession(null)
        }
    }

    @JvmStatic
    fun verifyOtp(
        activity: Activity,
        otp: String,
        recipient: Recipient,
        callback: PlatformSdk.ResultCallback<PayResult<String>>
    ) {
        VerificationManager.submitOtp(activity, otp, recipient, callback)
    }

    @JvmStatic
    fun loginWithCredential(
        activity: Activity,
        credential: Credential.OtpCredential,
        recipient: Recipient,
        callback: PlatformSdk.ResultCallback<PayResult<String>>
    ) {
        VerificationManager.bindCredential(activity, credential, recipient, callback)
    }

    @JvmStatic
    fun loginWithAccountCredential(
        activity: Activity, credential: Credential.AccountCredential,
        callback: PlatformSdk.ResultCallback<PayResult<String>>
    ) {
        VerificationManager
            .bindAccountCredential(activity, credential, callback)
    }

    @JvmStatic
    fun verifyOtpForResult(
        activity: Activity,
        otp: String,
        recipient: Recipient,
        callback: PlatformSdk.ResultCallback<PayResult<ConfirmResult>>
    ) {
        // This takes the same inputs as verifyOtp but delegates to confirmOtp, whose callback
        // carries a ConfirmResult instead of a String.
        VerificationManager.confirmOtp(activity, otp, recipient, callback)
    }
}
