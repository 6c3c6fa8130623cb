/*
 * Maps the Google Play services availability code for a context into an ApiResult, and logs the
 * error carried by a failed result. checkAvailability produces the result and logError consumes
 * it; a success result carries no error, so logError writes nothing for it.
 */
package com.ixtefen.pay.android.helper;

import android.content.Context;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.helper.Logger;
import com.ixtefen.pay.android.ErrorCode2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import common.ApiResult;

public final class PlayServicesUtils {
    /**
     * Private constructor; the class only holds static helpers.
     */
    private PlayServicesUtils() {}

    /**
     * check if the device's Google Play Services are available
     */
    public static ApiResult checkAvailability(final Context context) {
        // A null context falls back to the SDK's application context, so callers may pass null.
        int connectionResult = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context == null ? SdkFacade.getAppContext() : context);

        switch (connectionResult) {
            case ConnectionResult.SUCCESS:
                // Success carries no value; callers only test the outcome.
                return ApiResult.success(null);
            case ConnectionResult.SERVICE_MISSING:
                // Each known failure code gets ErrorCode2.ERROR with the code's name in the
                // exception message, so the line written by logError tells which state the device
                // is in.
                return ApiResult.failure(ErrorCode2.ERROR, new Exception(
                        "Google Service Unavailable: SERVICE_MISSING"));
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return ApiResult.failure(ErrorCode2.ERROR, new Exception(
                        "Google Service Unavailable: SERVICE_VERSION_UPDATE_REQUIRED"));
            case ConnectionResult.SERVICE_DISABLED:
                return ApiResult.failure(ErrorCode2.ERROR,
                        new Exception("Google Service Unavailable: SERVICE_DISABLED"));
            case ConnectionResult.SERVICE_INVALID:
                return ApiResult.failure(ErrorCode2.ERROR,
                        new Exception("Google Service Unavailable: SERVICE_INVALID"));
            case ConnectionResult.SERVICE_UPDATING:
                return ApiResult.failure(ErrorCode2.ERROR,
                        new Exception("Google Service Unavailable: SERVICE_UPDATING"));
            default:
                // Any other code, including ones not listed here, is reported as UNKNOWN_ERROR
                // with a generic message.
                return ApiResult.failure(ErrorCode2.UNKNOWN_ERROR,
                        new Exception("Unknown error happen"));
        }
    }

    public static void logError(ApiResult result) {
        // Only the error's message is logged; a result with no error is ignored.
        Throwable e = result.getError();
        if (e != null) {
            Logger.log("GMS not available, message: " + e.getMessage());
        }
    }
}
