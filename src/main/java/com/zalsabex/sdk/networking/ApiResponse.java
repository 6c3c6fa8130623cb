/*
 * Gson maps a JSON reply onto these public fields, and each default covers an absent key; callers
 * go through data(), which checks the error and result fields before handing over the typed
 * payload.
 */
package com.zalsabex.sdk.networking;

import com.google.gson.annotations.SerializedName;
import com.ixtefen.pay.android.ErrorCode2;

import errors.AuthException;

/**
 * A server reply of the form {"error": ..., "result": ..., "data": {...}}.
 */
public class ApiResponse<T> {
    @SerializedName("error")
    public String error = "";

    @SerializedName("result")
    public int resultCode;

    @SerializedName("data")
    public T data;

    /** The id verification server's reply code (0 is success), message and extra detail. */
    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public String message = "";

    @SerializedName("extra")
    public String extra = "";

    /** The data; a reply with an error or a non-zero result fails with the code ErrorCodeMapper gives it. */
    public T data() throws AuthException {
        // Either signal alone fails the call: error "x" with result 0, or an empty error with any
        // non-zero result.
        if ((error != null && !error.isEmpty()) || resultCode != 0) {
            ErrorCode2 code = ErrorCodeMapper.fromDataResponse(this);
            // A mapper answer of SUCCESS would contradict the failure, so it is reported as
            // UNKNOWN_ERROR.
            throw new AuthException(code == ErrorCode2.SUCCESS ? ErrorCode2.UNKNOWN_ERROR : code, error == null ? "" : error);
        }
        return data;
    }
}
