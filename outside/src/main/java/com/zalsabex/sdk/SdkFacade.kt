/*
 * Exposes static entry points for Java callers that forward login, SMS login, account screens, and
 * OTP or credential submission to AccountSecurity, passing on the same Activity and callback. The
 * region variants pass a null locale to the localized variants, which resolve it to DeviceHelper's
 * default locale before forwarding. requestAccountInfo also adapts AccountSecurity's session
 * callback: it relays each update to the listener and then clears the current SdkSession once the
 * state is terminal.
 */
package com.zalsabex.sdk

import verification.Credential
import verification.Recipient
import security.AccountSecurity
import android.app.Activity
import com.zalsabex.sdk.helper.DeviceHelper
import java.util.Locale

object SdkFacade {

    @JvmStatic
    fun openLogin(
        activity: Activity,
        callback: GameSdk.ResultCallback,
    ) {
        AccountSecurity.login(activity, callback)
    }

    @JvmStatic
    fun openPasswordLogin(
        activity: Activity,
        recipient: Recipient,
        secondaryPassword: String,
        callback: GameSdk.ResultCallback,
    ) {
        AccountSecurity.loginWithPassword(activity, recipient, secondaryPassword, callback)
    }

    @JvmStatic
    fun openSmsLogin(
        activity: Activity,
        recipient: Recipient,
        callback: GameSdk.ResultCallback,
    ) {
        AccountSecurity.loginWithSms(activity, recipient, callback)
    }

    @JvmStatic
    fun openAccountCenter(
        activity: Activity,
        callback: GameSdk.ResultCallback,
    ) {
        AccountSecurity.accountCenter(activity, callback)
    }

    @JvmStatic
    fun openLoginInRegion(
        activity: Activity,
        region: String,
        recipient: Recipient,
        callback: GameSdk.ResultCallback,
    ) {
        // A null locale makes openLoginLocalized use the device default locale.
        openLoginLocalized(activity, region, null, recipient, callback)
    }

    /**
     * 按 region + locale 调起登录页；locale 为空时使用设备默认语言。
     */
    @JvmStatic
    fun openLoginLocalized(
        activity: Activity,
        region: String = "",
        locale: Locale? = null,
        recipient: Recipient,
        callback: GameSdk.ResultCallback,
    ) {
        val resolvedLocale = locale ?: DeviceHelper.defaultLocale()
        AccountSecurity.loginLocalized(activity, region, resolvedLocale, recipient, callback)
    }

    @JvmStatic
    fun openAccountSettings(
        activity: Activity,
        callback: GameSdk.ResultCallback,
    ) {
        AccountSecurity.accountSettings(activity, callback)
    }

    @JvmStatic
    fun openSmsLoginInRegion(
        activity: Activity,
        region: String,
        recipient: Recipient,
        callback: GameSdk.ResultCallback,
    ) {
        // Uses the same delegation as openLoginInRegion, routed to the SMS variant.
        openSmsLoginLocalized(activity, region, null, recipient, callback)
    }

    /**
     * openLoginLocalized 的 SMS 版本；locale 为空时使用设备默认语言。
     */
    @JvmStatic
    fun openSmsLoginLocalized(
        activity: Activity,
        region: String = "",
        locale: Locale? = null,
        recipient: Recipient,
        callback: GameSdk.ResultCallback,
    ) {
        val resolvedLocale = locale ?: DeviceHelper.defaultLocale()
        AccountSecurity.smsLoginLocalized(activity, region, resolvedLocale, recipient, callback)
    }

    /**
     * The listener receives every session update reported by startLoginSession, including the
     * terminal one.
     */
    @JvmStatic
    fun requestAccountInfo(
        activity: Activity,
        callback: SdkSession.SessionListener,
    ) {
        // The listener is called before the terminal check, so it sees the terminal state before
        // setCurrent(null) runs.
        AccountSecurity.startLoginSession(activity) { session, error ->
            callback.onSessionProcessed(session, error)
            if (session.state.isTerminal()) {
                // 一旦进入终级状态,释放本次 session
                SdkSession.setCurrent(null)
            }
        }
    }

    /**
     * Forwards to AccountSecurity.submitOtp. submitOtpForRecipient below takes the same arguments
     * but calls a different AccountSecurity method.
     */
    @JvmStatic
    fun submitOtp(
        activity: Activity,
        otp: String,
        recipient: Recipient,
        callback: GameSdk.ResultCallback,
    ) {
        AccountSecurity.submitOtp(activity, otp, recipient, callback)
    }

    /**
     * Password credentials are sent together with a recipient, while submitCredentialOnly sends a
     * Credential.Code with no recipient.
     */
    @JvmStatic
    fun submitCredential(
        activity: Activity,
        credential: Credential.Password,
        recipient: Recipient,
        callback: GameSdk.ResultCallback,
    ) {
        AccountSecurity.submitCredential(activity, credential, recipient, callback)
    }

    @JvmStatic
    fun submitCredentialOnly(
        activity: Activity,
        credential: Credential.Code,
        callback: GameSdk.ResultCallback,
    ) {
        AccountSecurity.submitCredentialOnly(activity, credential, callback)
    }

    @JvmStatic
    fun submitOtpForRecipient(
        activity: Activity,
        otp: String,
        recipient: Recipient,
        callback: GameSdk.ResultCallback,
    ) {
        AccountSecurity.submitOtpForRecipient(activity, otp, recipient, callback)
    }
}
