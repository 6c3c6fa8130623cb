/*
 * Turns a server response's error string into an AuthException that carries the matching
 * ErrorCode2. The exception is returned, not thrown, so the caller decides when to raise it. It
 * holds only the code, not any text from the server.
 */
package accountsecurity

import errors.AuthException
import com.zalsabex.sdk.networking.model.CommonResponse
import com.ixtefen.pay.android.ErrorCode2

/**
 * Class for correctly map server errors to [AuthException]
 */
object ResponseErrorMapper {

    fun fromResponse(response: CommonResponse): AuthException {
        // Matching is exact and case-sensitive. Several strings share a code: error_mobile_used
        // and error_email_used both give MOBILE_OR_EMAIL_USED, and error_no_first_bind and
        // error_no_binding_found both give BINDING_INFO_NOT_FOUND, so callers can't tell those
        // cases apart. Any value not listed, such as "Error_token", falls to the generic ERROR.
        val errorCode = when (response.error) {
            "error_app_not_configured" -> ErrorCode2.APP_NOT_CONFIGURED
            "error_account_not_swapped" -> ErrorCode2.ACCOUNT_SECURITY_NOT_SWAPPED
            "error_delete_request" -> ErrorCode2.DELETE_REQUEST_FAILED
            "error_unmatched_email" -> ErrorCode2.UNMATCHED_MOBILE_OR_EMAIL
            "error_too_many_requests" -> ErrorCode2.REQUEST_EXCEEDS_LIMIT
            "error_token" -> ErrorCode2.ERROR_TOKEN_SESSION
            "error_account_swapped" -> ErrorCode2.ACCOUNT_SECURITY_ALREADY_SWAPPED
            "error_login_fail_limit" -> ErrorCode2.ERROR_LOGIN_FAIL_LIMIT
            "error_binded" -> ErrorCode2.USER_BOUND
            "error_mobile_used" -> ErrorCode2.MOBILE_OR_EMAIL_USED
            "error_email_used" -> ErrorCode2.MOBILE_OR_EMAIL_USED
            "error_params" -> ErrorCode2.ERROR_IN_PARAMS
            "error_unmatched_password" -> ErrorCode2.UNMATCHED_PASSWORD
            "error_server" -> ErrorCode2.GOP_ERROR_SERVER
            "error_unsupported_platform" -> ErrorCode2.UNSUPPORTED_API
            "error_invalid_region" -> ErrorCode2.INVALID_REGION
            "error_no_first_bind" -> ErrorCode2.BINDING_INFO_NOT_FOUND
            "error_create_request" -> ErrorCode2.CREATE_REQUEST_FAILED
            "error_verifier_token" -> ErrorCode2.INVALID_VERIFIER_TOKEN
            "error_identity_token" -> ErrorCode2.INVALID_IDENTITY_TOKEN
            "error_ongoing_request" -> ErrorCode2.ONGOING_REQUEST_EXISTS
            "error_send_otp" -> ErrorCode2.SEND_OTP_FAILED
            "error_no_binding_found" -> ErrorCode2.BINDING_INFO_NOT_FOUND
            "error_verify_otp" -> ErrorCode2.VERIFY_OTP_FAILED
            "error_unmatched_mobile" -> ErrorCode2.UNMATCHED_MOBILE_OR_EMAIL
            "error_invalid_mobile_no" -> ErrorCode2.INVALID_MOBILE_NUMBER
            else -> ErrorCode2.ERROR
        }
        return AuthException(errorCode)
    }
}
