/*
 * Pairs each error with an int code, turns a code back into its error, spells a name as words and
 * marks the two token errors as retryable. Callers compare raw ints from servers and billing
 * results against these codes.
 */
package com.ixtefen.pay.android;

import java.util.Locale;

/**
 * The error codes of the SDK, its payments and its account calls. SUCCESS is 0, the value a
 * server "result" carries on success; the other values only need to differ from each other.
 */
public enum ErrorCode2 {
    SUCCESS(0),
    ERROR(1),
    UNKNOWN_ERROR(2),
    NETWORK_EXCEPTION(3),
    NETWORK_CONNECTION_EXCEPTION(4),
    NETWORK_REQUEST_TIME_OUT(5),
    NETWORK_RESPONSE_PARSE_FAIL(6),
    ERROR_IN_PARAMS(7),
    GOP_ERROR_SERVER(8),
    GOP_ERROR_TOKEN(9),
    GOP_ERROR_SCOPE(10),
    ERROR_TOKEN_SESSION(11),
    ACCESS_TOKEN_INVALID_GRANT(12),
    ACCESS_TOKEN_EXCHANGE_FAILED(13),
    REFRESH_TOKEN_FAILED(14),
    ERROR_GUEST_LOGIN(15),
    ERROR_USER_BANNED(16),
    ERROR_LOGIN_FAIL_LIMIT(17),
    LOGIN_FAILED(18),
    INVALID_LOGIN_STATUS(19),
    SESSION_NOT_INITIALIZED(20),
    USER_CANCELLED(21),
    UNSUPPORTED_API(22),
    CANNOT_START_ACTIVITY(23),
    APP_NOT_INSTALLED(24),
    APP_NOT_CONFIGURED(25),
    JAVASCRIPT_ERROR(26),
    NO_AUTH(27),
    INVALID_SIGNATURE(28),
    TOO_MANY_REQUESTS(29),
    REQUEST_EXCEEDS_LIMIT(30),
    PLATFORM_ALREADY_LINKED(31),
    PROFILE_ALREADY_LINKED(32),
    ACCOUNT_SECURITY_ALREADY_SWAPPED(33),
    ACCOUNT_SECURITY_NOT_SWAPPED(34),
    USER_BOUND(35),
    CREATE_REQUEST_FAILED(36),
    DELETE_REQUEST_FAILED(37),
    MOBILE_OR_EMAIL_USED(38),
    INVALID_REGION(39),
    INVALID_MOBILE_NUMBER(40),
    BINDING_INFO_NOT_FOUND(41),
    ONGOING_REQUEST_EXISTS(42),
    SEND_OTP_FAILED(43),
    VERIFY_OTP_FAILED(44),
    UNMATCHED_MOBILE_OR_EMAIL(45),
    UNMATCHED_PASSWORD(46),
    INVALID_VERIFIER_TOKEN(47),
    INVALID_IDENTITY_TOKEN(48),
    PAYMENT_GENERAL_ERROR(49),
    PAYMENT_INVALID_SERVER_RESPONSE(50),
    PAYMENT_USER_CANCELLED(51),
    PAYMENT_ERROR_PENDING_TRANSACTION(52),
    PAYMENT_ERROR_SUBSCRIPTION_BINDING(53),
    GOP_RESTRICTED_CURRENCY(54),
    GOP_TOPUP_EXCEEDED(55);

    private final int code;

    ErrorCode2(int code) {
        this.code = code;
    }

    /**
     * Same value as getValue, boxed as an Integer.
     */
    public Integer getCode() {
        return code;
    }

    public int getValue() {
        return code;
    }

    /** The name in words, e.g. "network exception". */
    public String getMessage() {
        // Locale.US keeps the lowercasing independent of the device locale;
        // NETWORK_REQUEST_TIME_OUT gives "network request time out".
        return name().toLowerCase(Locale.US).replace('_', ' ');
    }

    /** An unknown code gives UNKNOWN_ERROR. */
    public static ErrorCode2 fromCode(int code) {
        // Linear scan over all constants; the codes are unique, so the first match is the only
        // one. fromCode(99) gives UNKNOWN_ERROR, whose own code is 2, so the original number is
        // lost.
        for (ErrorCode2 error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return UNKNOWN_ERROR;
    }

    /** Token errors: a new login, which the session's retry starts, can clear them. */
    public static boolean isRetryable(int code) {
        // Only codes 9 and 11 return true; the other token codes, 12 to 14, return false.
        return code == GOP_ERROR_TOKEN.code || code == ERROR_TOKEN_SESSION.code;
    }
}
