package accountsecurity

import com.zalsabex.sdk.networking.model.CommonResponse
import com.ixtefen.pay.android.PayErrorCode
import exceptions.PaymentException

internal object ErrorMapper {

    /**
     * Turns a server error string into a PaymentException. Matching is exact and case-sensitive,
     * and a null or unrecognised string falls through to the generic ERROR code rather than
     * failing.
     */
    fun mapError(response: CommonResponse): PaymentException =
        PaymentException(
            when (response.error) {
                "error_account_swapped" -> PayErrorCode.ACCOUNT_SECURITY_ALREADY_SWAPPED
                "error_account_not_swapped" -> PayErrorCode.ACCOUNT_SECURITY_NOT_SWAPPED
                "error_app_not_configured" -> PayErrorCode.APP_NOT_CONFIGURED
                "error_binded" -> PayErrorCode.USER_BOUND
                "error_create_request" -> PayErrorCode.CREATE_REQUEST_FAILED
                "error_delete_request" -> PayErrorCode.DELETE_REQUEST_FAILED
                "error_email_used" -> PayErrorCode.MOBILE_OR_EMAIL_USED
                "error_mobile_used" -> PayErrorCode.MOBILE_OR_EMAIL_USED
                "error_invalid_region" -> PayErrorCode.INVALID_REGION
                "error_invalid_mobile_no" -> PayErrorCode.INVALID_MOBILE_NUMBER
                "error_no_first_bind" -> PayErrorCode.BINDING_INFO_NOT_FOUND
                "error_no_binding_found" -> PayErrorCode.BINDING_INFO_NOT_FOUND
                "error_login_fail_limit" -> PayErrorCode.ERROR_LOGIN_FAIL_LIMIT
                "error_ongoing_request" -> PayErrorCode.ONGOING_REQUEST_EXISTS
                "error_params" -> PayErrorCode.ERROR_IN_PARAMS
                "error_send_otp" -> PayErrorCode.SEND_OTP_FAILED
                "error_server" -> PayErrorCode.GOP_ERROR_SERVER
                "error_token" -> PayErrorCode.ERROR_TOKEN_SESSION
                "error_too_many_requests" -> PayErrorCode.REQUEST_EXCEEDS_LIMIT
                "error_unsupported_platform" -> PayErrorCode.UNSUPPORTED_API
                "error_unmatched_email" -> PayErrorCode.UNMATCHED_MOBILE_OR_EMAIL
                "error_unmatched_mobile" -> PayErrorCode.UNMATCHED_MOBILE_OR_EMAIL
                "error_unmatched_password" -> PayErrorCode.UNMATCHED_PASSWORD
                "error_verify_otp" -> PayErrorCode.VERIFY_OTP_FAILED
                "error_verifier_token" -> PayErrorCode.INVALID_VERIFIER_TOKEN
                "error_identity_token" -> PayErrorCode.INVALID_IDENTITY_TOKEN
                else -> PayErrorCode.ERROR
            }
        )
}
