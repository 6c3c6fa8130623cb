/*
 * Gives Java-callable static entry points that each forward the activity, arguments and callback
 * to one SwapTokenApi call. The region variants route through their WithLocale versions, which
 * pick a default locale when none is given. Only startSessionRefresh adds logic of its own: it
 * wraps the caller's callback so a logged-out session also resets the active session.
 */
package com.zalsabex.sdk

import accountsecurity.SwapTokenApi
import android.app.Activity
import com.zalsabex.sdk.helper.LocaleUtils
import verification.Credential
import verification.Recipient
import plugin.PluginResult
import java.util.Locale

object SessionActions {

    @JvmStatic
    fun startLogin(activity: Activity, callback: SdkFacade.PluginCallback<PluginResult>) {
        SwapTokenApi.refreshSwapInfo(activity, callback)
    }

    @JvmStatic
    fun startLoginWithSecondaryPassword(
        activity: Activity,
        recipient: Recipient?,
        secondaryPassword: String,
        callback: SdkFacade.PluginCallback<PluginResult>
    ) {
        // Recipient may be null and is forwarded as is, together with the secondary password.
        SwapTokenApi.changeSecondaryPassword(activity, recipient, secondaryPassword, callback)
    }

    @JvmStatic
    fun startLoginWithRecipient(activity: Activity, recipient: Recipient?, callback: SdkFacade.PluginCallback<PluginResult>) {
        SwapTokenApi.unbindSecondaryPassword(activity, recipient, callback)
    }

    @JvmStatic
    fun startLinkAccount(activity: Activity, callback: SdkFacade.PluginCallback<PluginResult>) {
        SwapTokenApi.unbindSwapAccount(activity, callback)
    }

    @JvmStatic
    fun startRegionLogin(activity: Activity, region: String, recipient: Recipient?, callback: SdkFacade.PluginCallback<PluginResult>) {
        // Passing a null locale makes the WithLocale variant fall back to
        // LocaleUtils.getDefaultLocale().
        startRegionLoginWithLocale(activity, region, null, recipient, callback)
    }

    @JvmStatic
    fun startRegionLoginWithLocale(
        activity: Activity,
        region: String = "",
        locale: Locale? = null,
        recipient: Recipient?,
        callback: SdkFacade.PluginCallback<PluginResult>
    ) {
        // A null locale is replaced by LocaleUtils.getDefaultLocale() before the call, so
        // SwapTokenApi always receives a locale.
        SwapTokenApi.sendVerificationCode(
            activity,
            region,
            locale ?: LocaleUtils.getDefaultLocale(),
            recipient,
            callback
        )
    }

    @JvmStatic
    fun startUnlink(activity: Activity, callback: SdkFacade.PluginCallback<PluginResult>) {
        SwapTokenApi.bindSecurityVerifier(activity, callback)
    }

    @JvmStatic
    fun startRegionUnlink(
        activity: Activity,
        region: String,
        recipient: Recipient?,
        callback: SdkFacade.PluginCallback<PluginResult>
    ) {
        // Delegates with a null locale, which leads to the default-locale fallback in
        // startRegionUnlinkWithLocale.
        startRegionUnlinkWithLocale(activity, region, null, recipient, callback)
    }

    @JvmStatic
    fun startRegionUnlinkWithLocale(
        activity: Activity,
        region: String = "",
        locale: Locale? = null,
        recipient: Recipient?,
        callback: SdkFacade.PluginCallback<PluginResult>
    ) {
        SwapTokenApi.requestVerificationCode(
            activity,
            region,
            locale ?: LocaleUtils.getDefaultLocale(),
            recipient,
            callback
        )
    }

    @JvmStatic
    fun startSessionRefresh(activity: Activity, callback: Session.SessionCallback) {
        // The lambda receives the restored session and an exception, which may be null, and routes
        // both through notifySessionProcessed.
        SwapTokenApi.restoreSwapSession(activity) { session, exception ->
            notifySessionProcessed(callback, session, exception)
        }
    }

    private fun notifySessionProcessed(
        callback: Session.SessionCallback,
        session: Session,
        exception: Exception?
    ) {
        // The callback runs first, and only after it returns is the active session reset for a
        // logged-out state.
        callback.onSessionProcessed(session, exception)
        if (session.state.isLoggedOut) {
            // Clearing the active session means later code no longer works with the logged-out
            // session as the active one.
            Session.setActive(null)
        }
    }

    @JvmStatic
    fun startOtpLogin(activity: Activity, otp: String, recipient: Recipient?, callback: SdkFacade.PluginCallback<PluginResult>) {
        // The OTP string is forwarded without any check, even when it is empty.
        SwapTokenApi.submitOtp(activity, otp, recipient, callback)
    }

    @JvmStatic
    fun startCredentialLogin(
        activity: Activity,
        credential: Credential.OtpCredential,
        recipient: Recipient?,
        callback: SdkFacade.PluginCallback<PluginResult>
    ) {
        // Takes an OTP credential, unlike startCredentialRegister, which takes a
        // secondary-password credential.
        SwapTokenApi.bindAccount(activity, credential, recipient, callback)
    }

    @JvmStatic
    fun startCredentialRegister(
        activity: Activity,
        credential: Credential.SecondaryPasswordCredential,
        callback: SdkFacade.PluginCallback<PluginResult>
    ) {
        SwapTokenApi.loginWithCredential(activity, credential, callback)
    }

    @JvmStatic
    fun startOtpVerify(activity: Activity, otp: String, recipient: Recipient?, callback: SdkFacade.PluginCallback<PluginResult>) {
        SwapTokenApi.requestSwapToken(activity, otp, recipient, callback)
    }
}
