/*
 * Translates numeric result codes and server error strings into ErrorCode2 values.
 * fromDataResponse tries the response's error string through mapErrorString first and uses its
 * numeric resultCode only when that string yields UNKNOWN_ERROR. fromErrorString calls
 * mapErrorString without a fallback, so a null or unrecognised string also gives UNKNOWN_ERROR.
 */
package com.zalsabex.sdk.networking

import com.ixtefen.pay.android.ErrorCode2

object ErrorCodeMapper {

    // 错误码映射
    @JvmStatic
    fun fromErrorCode(code: Int): ErrorCode2 = when (code) {
        // Branches compare against each ResultCode's code, and any code not listed falls through
        // to UNKNOWN_ERROR.
        ResultCode.SUCCESS.code -> ErrorCode2.SUCCESS
        ResultCode.ERR_PARSE.code -> ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL
        ResultCode.ERR_PARAMS.code -> ErrorCode2.ERROR_IN_PARAMS
        ResultCode.ERR_TOKEN.code -> ErrorCode2.GOP_ERROR_TOKEN
        ResultCode.ERR_SCOPE.code -> ErrorCode2.GOP_ERROR_SCOPE
        ResultCode.NO_AUTH.code -> ErrorCode2.NO_AUTH
        ResultCode.INVALID_SIGNATURE.code -> ErrorCode2.INVALID_SIGNATURE
        else -> ErrorCode2.UNKNOWN_ERROR
    }

    // DataResponse映射：先按错误字符串映射，未匹配时再按结果码映射
    @JvmStatic
    fun fromDataResponse(dataResponse: ApiResponse<*>): ErrorCode2 {
        // No fallback is passed here, so a null or unrecognised error string comes back as
        // UNKNOWN_ERROR, which is the signal to try the numeric code next.
        val mapped = mapErrorString(dataResponse.error)
        // A recognised string takes priority even over a success code, e.g. error "error_params"
        // with resultCode 0 returns ERROR_IN_PARAMS.
        if (mapped != ErrorCode2.UNKNOWN_ERROR) {
            return mapped
        }

        // For example, error null with resultCode 1005 gives UNSUPPORTED_API, and 7 gives
        // UNKNOWN_ERROR.
        return when (dataResponse.resultCode) {
            0 -> ErrorCode2.SUCCESS
            1001 -> ErrorCode2.GOP_ERROR_SERVER
            1002 -> ErrorCode2.ERROR_IN_PARAMS
            1003 -> ErrorCode2.INVALID_LOGIN_STATUS
            1004, 1005 -> ErrorCode2.UNSUPPORTED_API
            1006 -> ErrorCode2.REQUEST_EXCEEDS_LIMIT
            else -> ErrorCode2.UNKNOWN_ERROR
        }
    }

    // 错误字符串映射
    @JvmStatic
    fun fromErrorString(error: String?): ErrorCode2 = mapErrorString(error)

    // 错误字符串映射，未匹配时返回 fallback（为空则返回 UNKNOWN_ERROR）
    @JvmStatic
    fun mapErrorString(error: String?, fallback: ErrorCode2? = null): ErrorCode2 = when (error) {
        "server_error" -> ErrorCode2.GOP_ERROR_SERVER
        "auth_error" -> ErrorCode2.ERROR_GUEST_LOGIN
        "error_token" -> ErrorCode2.GOP_ERROR_TOKEN
        "error_scope" -> ErrorCode2.GOP_ERROR_SCOPE
        "invalid_grant" -> ErrorCode2.ACCESS_TOKEN_INVALID_GRANT
        "error_platform_linked" -> ErrorCode2.PLATFORM_ALREADY_LINKED
        "error_profile_linked" -> ErrorCode2.PROFILE_ALREADY_LINKED
        "error_no_auth" -> ErrorCode2.NO_AUTH
        "error_invalid_signature" -> ErrorCode2.INVALID_SIGNATURE
        "error_token_session" -> ErrorCode2.ERROR_TOKEN_SESSION
        "error_account_swapped" -> ErrorCode2.ACCOUNT_SECURITY_ALREADY_SWAPPED
        "error_unsupported_platform" -> ErrorCode2.UNSUPPORTED_API
        "error_too_many_requests" -> ErrorCode2.TOO_MANY_REQUESTS
        "error_params" -> ErrorCode2.ERROR_IN_PARAMS
        "error_user_ban" -> ErrorCode2.ERROR_USER_BANNED
        "ssl_failure" -> ErrorCode2.NETWORK_CONNECTION_EXCEPTION
        else -> fallback ?: ErrorCode2.UNKNOWN_ERROR
    }
}
