/*
 * Wraps mobile-number endpoints as callback-style calls. Each public method hands
 * AsyncHelper.runAsync the activity, the callback and a lambda. The lambda checks its string
 * arguments with requireNotEmpty, gets a session through requireSession, and calls one
 * MobileNumberService method with the session's access token. A failed check or a missing token
 * throws inside the lambda before any service call is made.
 */
package com.zalsabex.sdk.account;

import android.app.Activity;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.helper.AsyncHelper;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.networking.service.MobileNumberService;
import com.ixtefen.pay.android.ErrorCode2;

import errors.AuthException;

public final class PhoneAuthHelper {
    /**
     * Private constructor: the class holds only static helpers and is never instantiated.
     */
    private PhoneAuthHelper() {
    }

    public static void requestOtp(
            final Activity activity, final String phoneNum, final String region, final SdkFacade.PluginCallback callback) {
        AsyncHelper.runAsync(activity, callback, () -> {
            AsyncHelper.requireNotEmpty(phoneNum, "The \"phoneNum\" param cannot be empty");
            AsyncHelper.requireNotEmpty(region, "The \"region\" param cannot be empty");
            // The region is upper-cased before sending, so "us" and "US" produce the same request.
            return MobileNumberService.requestOtp(requireSession().getAccessToken(), phoneNum, region.toUpperCase());
        });
    }
    public static void verifyOtp(final Activity activity, final String phone, final String otp, final SdkFacade.PluginCallback callback) {
        AsyncHelper.runAsync(activity, callback, () -> {
            AsyncHelper.requireNotEmpty(phone, "The \"phoneNum\" cannot be empty");
            AsyncHelper.requireNotEmpty(otp, "The \"otpCode\" cannot be empty");
            // The phone and code are passed to MobileNumberService.unbindMobileNumber here, and
            // the error messages name "phoneNum" and "otpCode" rather than these parameters.
            return MobileNumberService.unbindMobileNumber(requireSession().getAccessToken(), phone, otp);
        });
    }

    public static void fetchStatus(final Activity activity, final SdkFacade.PluginCallback callback) {
        AsyncHelper.runAsync(activity, callback, () -> MobileNumberService.getBoundMobileNumber(requireSession().getAccessToken()));
    }

    public static void bindPhone(final Activity activity, final String phoneNum, final String token, final SdkFacade.PluginCallback callback) {
        AsyncHelper.runAsync(activity, callback, () -> {
            AsyncHelper.requireNotEmpty(phoneNum, "The \"phoneNum\" cannot be empty");
            AsyncHelper.requireNotEmpty(token, "The \"otpCode\" cannot be empty");
            return MobileNumberService.updateMobileNumber(requireSession().getAccessToken(), phoneNum, token);
        });
    }

    public static void unbindPhone(final Activity activity, final String phoneNum, final String token, final SdkFacade.PluginCallback callback) {
        AsyncHelper.runAsync(activity, callback, () -> {
            AsyncHelper.requireNotEmpty(phoneNum, "The \"phoneNum\" cannot be empty");
            AsyncHelper.requireNotEmpty(token, "The \"otpCode\" cannot be empty");
            return MobileNumberService.verifyOtp(requireSession().getAccessToken(), phoneNum, token);
        });
    }

    /**
     * Returns the active session only when Session.hasValidToken accepts it; otherwise it throws
     * AuthException with GOP_ERROR_TOKEN, ending the lambda before a request is sent.
     */
    private static Session requireSession() throws AuthException {
        Session session = Session.getActiveSession();
        if (!Session.hasValidToken(session)) {
            throw new AuthException(ErrorCode2.GOP_ERROR_TOKEN);
        }
        return session;
    }
}
