/*
 * Turns a server CommonResponse into an AuthException by looking up its error string in a fixed
 * table of ErrorCode2 values. The object keeps no state, so calls can happen in any order. Several
 * server strings share one code. For example, "error_no_first_bind" and "error_no_binding_found"
 * both give BINDING_INFO_NOT_FOUND, so the code alone can't tell which string the server sent.
 */
package accountsecurity

import com.zalsabex.sdk.networking.model.CommonResponse
import com.ixtefen.pay.android.ErrorCode2
import errors.AuthException

/**
 * mapError reads only response.error, so no other field of the response changes the result. The
 * exception is built from the code alone, with no message argument. A caller that needs the raw
 * server string must keep the response itself.
 */
internal object ErrorMapper {

    /**
     * Turns a server error string into a AuthException. Matching is exact and case-sensitive,
     * and a null or unrecognised string falls through to the generic ERROR code rather than
     * failing.
     */
    fun mapError(response: CommonResponse): AuthException =
        AuthException(
            when (response.error) {
                "error_account_swapped" -> ErrorCode2.ACCOUNT_SECURITY_ALREADY_SWAPPED
                "error_account_not_swapped" -> ErrorCode2.ACCOUNT_SECURITY_NOT_SWAPPED
                "error_app_not_configured" -> ErrorCode2.APP_NOT_CONFIGURED
                "error_binded" -> ErrorCode2.USER_BOUND
                "error_create_request" -> ErrorCode2.CREATE_REQUEST_FAILED
                "error_delete_request" -> ErrorCode2.DELETE_REQUEST_FAILED
                "error_email_used" -> ErrorCode2.MOBILE_OR_EMAIL_USED
                "error_mobile_used" -> ErrorCode2.MOBILE_OR_EMAIL_USED
                "error_invalid_region" -> ErrorCode2.INVALID_REGION
                "error_invalid_mobile_no" -> ErrorCode2.INVALID_MOBILE_NUMBER
                "error_no_first_bind" -> ErrorCode2.BINDING_INFO_NOT_FOUND
                "error_no_binding_found" -> ErrorCode2.BINDING_INFO_NOT_FOUND
                "error_login_fail_limit" -> ErrorCode2.ERROR_LOGIN_FAIL_LIMIT
                "error_ongoing_request" -> ErrorCode2.ONGOING_REQUEST_EXISTS
                "error_params" -> ErrorCode2.ERROR_IN_PARAMS
                "error_send_otp" -> ErrorCode2.SEND_OTP_FAILED
                "error_server" -> ErrorCode2.GOP_ERROR_SERVER
                "error_token" -> ErrorCode2.ERROR_TOKEN_SESSION
                "error_too_many_requests" -> ErrorCode2.REQUEST_EXCEEDS_LIMIT
                "error_unsupported_platform" -> ErrorCode2.UNSUPPORTED_API
                "error_unmatched_email" -> ErrorCode2.UNMATCHED_MOBILE_OR_EMAIL
                "error_unmatched_mobile" -> ErrorCode2.UNMATCHED_MOBILE_OR_EMAIL
                "error_unmatched_password" -> ErrorCode2.UNMATCHED_PASSWORD
                "error_verify_otp" -> ErrorCode2.VERIFY_OTP_FAILED
                "error_verifier_token" -> ErrorCode2.INVALID_VERIFIER_TOKEN
                "error_identity_token" -> ErrorCode2.INVALID_IDENTITY_TOKEN
                else -> ErrorCode2.ERROR
            }
        )
}
