/*
 * Numeric error codes grouped by range: 0 to 5 general, 10xx network, 20xx signaling stream, 30xx
 * channel join, 40xx account. Each constant stores its code, and fromCode maps a number back to
 * its constant.
 */
package com.ixtefen.android.vodka.model;

public enum ErrorCode {
    //reserved
    SUCCESS(0),
    DATA_PARSE_FAILED(1),
    INVALID_PARAMETER(2),
    SERVER_ERROR(3),
    INTERNAL_ERROR(4),
    INVALID_CLIENT_VERSION(5),

    /**
     * network error, 10XX
     */
    NETWORK_ERROR(1000),
    MAJOR_LOGIN_FAILED(1001),
    TCP_CONNECT_FAILED(1002),
    TCP_MESSAGE_SEND_FAILED(1005),
    TCP_MESSAGE_RECEIVE_FAILED(1006),
    TCP_MESSAGE_PARSE_FAILED(1007),
    TCP_ClOSE_FAILED(1008),
    TCP_RECONNECT_FAIL_AGAIN(1009),
    TCP_RECONNECT_FAILED_MAX_RETRIED(1010),

    /**
     * error in signaling stream, 20XX
     */
    SIGNALING_STREAM_DISCONNECTED(2001),
    SIGNALING_STREAM_INIT_FAILED(2002),
    SIGNALING_STREAM_HEARTBEAT_TIMEOUT(2003),

    /**
     * error in joining channel, 30XX
     */
    JOIN_CHANNEL_FAILED(3001),
    JOIN_CHANNEL_FULL(3002),
    JOIN_CHANNEL_NOT_JOINED(3003),
    JOIN_CHANNEL_RECEIVED_TRICKLE_ERROR(3004),
    JOIN_CHANNEL_LOCAL_SDP_CREATE_FAILED(3005),
    JOIN_CHANNEL_LOCAL_SDP_SET_FAILED(3006),
    JOIN_CHANNEL_REMOTE_SDP_SET_FAILED(3007),
    JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED(3008),
    JOIN_CHANNEL_REMOTE_TRICKLE_NOT_RECEIVED(3009),
    JOIN_CHANNEL_ALREADY_CONNECTED(3010),

    /**
     * account, 40xx
     */
    ACCOUNT_MULTI_LOGIN(4001),
    ACCOUNT_INVALID_CLIENT(4002),
    ACCOUNT_IN_BLACKLIST(4003),
    ACCOUNT_LEVEL_UP(4004),
    ACCOUNT_ROLE_CHANGED(4005),
    ;

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    /**
     * Linear scan over all constants; an unknown number, e.g. 999, throws IllegalArgumentException
     * instead of returning null.
     */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode type : ErrorCode.values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("Invalid GvErrorCode: " + code);
    }

    public int getCode() {
        return code;
    }

    /**
     * Prints the numeric code, so INTERNAL_ERROR concatenated into a string shows as 4 rather than
     * its name.
     */
    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
