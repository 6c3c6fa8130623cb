/*
 * Maps the server's integer result to a constant and back. Both lookups go through find, which
 * scans values() in declaration order and returns the first entry with a matching code. For
 * example, 42 gives ERR_PARSE from fromCode and "result 42" from describe, while 3 gives ERR_TOKEN
 * both ways.
 */
package com.zalsabex.sdk.networking;

/**
 * The "result" code of a server response. SUCCESS is 0, as every response parser checks;
 * ERR_PARSE stands for a body without a readable result.
 */
public enum ResultCode {
    SUCCESS(0),
    ERR_PARSE(1),
    ERR_PARAMS(2),
    ERR_TOKEN(3),
    ERR_SCOPE(4),
    NO_AUTH(5),
    INVALID_SIGNATURE(6),
    ERR_SUBS_BINDING(7),
    PENDING_TRANSACTION(8);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the same number as getCode; both read the one field.
     */
    public int getValue() {
        return code;
    }

    /** A code the server does not define reads as ERR_PARSE, a result that could not be read. */
    public static ResultCode fromCode(int code) {
        ResultCode result = find(code);
        return result == null ? ERR_PARSE : result;
    }

    /** The name of the code, or the number for an unknown one. */
    public static String describe(int code) {
        ResultCode result = find(code);
        return result == null ? "result " + code : result.name();
    }

    private static ResultCode find(int code) {
        for (ResultCode result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return null;
    }
}
