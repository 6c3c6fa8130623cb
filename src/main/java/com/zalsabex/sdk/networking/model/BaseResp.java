/*
 * Holds the outcome common to every server response: a result code from the JSON "result" field,
 * an ErrorCode2 code chosen by matching text in the error string, and that error text. Subclasses
 * call parseErrorCode and parseResultCode from their own static parsers and set the protected
 * fields directly. hasError compares errorCode with ErrorCode2.SUCCESS.
 */
package com.zalsabex.sdk.networking.model;

import android.text.TextUtils;

import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.networking.ResultCode;
import com.ixtefen.pay.android.ErrorCode2;

import java.io.Serializable;
import java.util.Arrays;

import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

public class BaseResp implements Serializable {
    /**
     * The server "result" value, or ResultCode.ERR_PARSE's code when parseResultCode finds that
     * field missing or not a number.
     */
    protected int resultCode;
    protected int errorCode;
    protected String errorMessage;

    protected BaseResp() {
    }

    public BaseResp(int resultCode, int errorCode, String errorMessage) {
        this.resultCode = resultCode;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * An absent or empty "error" field becomes null, which parseErrorCode maps to SUCCESS with an
     * empty message.
     */
    public void parseResponse(JSONObject json) {
        String error = json.optString("error");
        if (error.isEmpty()) error = null;
        errorCode = parseErrorCode(error);
        resultCode = parseResultCode(json);
    }

    /**
     * Scans every ErrorCode2 constant in turn; a number that no constant uses yields
     * UNKNOWN_ERROR.
     */
    public static ErrorCode2 errorFromCode(int code) {
        ErrorCode2 error = CollectionsKt.firstOrNull(
                Arrays.asList(ErrorCode2.values()),
                (err) -> err.getCode() == code
        );
        return error == null ? ErrorCode2.UNKNOWN_ERROR : error;
    }

    /**
     * Matches by substring, first hit wins. Text without "error" or "ssl_failure" anywhere is
     * SUCCESS. Also sets errorMessage.
     */
    int parseErrorCode(String error) {
        errorMessage = TextUtils.isEmpty(error) ? "" : error;
        // Only null takes this branch; an empty string falls through to SUCCESS through the
        // contains check below.
        if (error == null) {
            return ErrorCode2.SUCCESS.getCode();
        }
        if (!error.contains("error") && !error.contains("ssl_failure")) {
            return ErrorCode2.SUCCESS.getCode();
        } else if (error.contains("error_params")) {
            return ErrorCode2.ERROR_IN_PARAMS.getCode();
        } else if (error.contains("error_scope")) {
            return ErrorCode2.GOP_ERROR_SCOPE.getCode();
        } else if (error.contains("server_error")) {
            return ErrorCode2.GOP_ERROR_SERVER.getCode();
        } else if (error.contains("error_token")) {
            // Calls Session.clearSessions() as a side effect, so parsing this kind of error text
            // changes session state as well as returning a code.
            Session.clearSessions();
            return ErrorCode2.GOP_ERROR_TOKEN.getCode();
        } else if (error.contains("ssl_failure")) {
            return ErrorCode2.NETWORK_CONNECTION_EXCEPTION.getCode();
        } else if (error.contains("error_no_auth")) {
            return ErrorCode2.NO_AUTH.getCode();
        } else if (error.contains("error_invalid_signature")) {
            return ErrorCode2.INVALID_SIGNATURE.getCode();
        } else if (error.contains("error_too_many_requests")) {
            return ErrorCode2.TOO_MANY_REQUESTS.getCode();
        }
        // Text that contains "error" but matches none of the listed kinds, such as
        // "error_unknown", lands here.
        return ErrorCode2.UNKNOWN_ERROR.getCode();
    }

    int parseResultCode(JSONObject response) {
        // optInt also converts numeric strings, so "result":"3" yields 3.
        return response.optInt("result", ResultCode.ERR_PARSE.getCode());
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean hasError() {
        return errorCode != ErrorCode2.SUCCESS.getCode();
    }
}
