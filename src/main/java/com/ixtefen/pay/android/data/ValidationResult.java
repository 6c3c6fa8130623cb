/*
 * Mutable validation outcome with a SUCCESS or ERROR code and a message. ofError builds the error
 * form; otherwise both fields start null.
 */
package com.ixtefen.pay.android.data;

public class ValidationResult {
    public ResultCode resultCode;
    public String errorMessage;

    public static ValidationResult ofError(String message) {
        ValidationResult result = new ValidationResult();
        result.errorMessage = message;
        result.resultCode = ResultCode.ERROR;
        return result;
    }

    public enum ResultCode {
        SUCCESS, ERROR
    }


}
