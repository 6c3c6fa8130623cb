/*
 * Validates account-security inputs: each public check passes its string to checkNotEmpty, which
 * throws AuthException with ERROR_IN_PARAMS and a check-specific message when the string is null
 * or empty. checkRecipient also restricts the recipient's runtime class to an allowed list.
 */
package accountsecurity

import com.ixtefen.pay.android.ErrorCode2
import errors.AuthException
import model.Credential
import model.Recipient
import kotlin.reflect.KClass

internal object RecipientValidator {
    private fun checkNotEmpty(
        s: String?,
        message: String,
    ) {
        if (s.isNullOrEmpty()) {
            throw AuthException(ErrorCode2.ERROR_IN_PARAMS, message)
        }
    }

    fun checkRecipient(
        recipient: Recipient,
        requiredRecipientTypes: List<KClass<out Recipient>> =
            listOf(Recipient.WhatsAppRecipient::class, Recipient.MobileRecipient::class, Recipient.EmailRecipient::class),
    ) = with(recipient) {
        // Runs before the type check, so a disallowed recipient with an empty value reports the
        // empty-data message.
        checkNotEmpty(value, "OTPRecipient data cannot be empty")
        // Compares exact runtime classes, so a subclass of a listed type is rejected.
        if (this::class !in requiredRecipientTypes) {
            throw AuthException(ErrorCode2.ERROR_IN_PARAMS, "Invalid recipient type")
        }
    }

    fun checkAppId(appId: String?) {
        checkNotEmpty(appId, "Invalid appId")
    }

    fun checkCredential(credential: Credential) {
        checkNotEmpty(credential.value, "Credential data cannot be empty")
    }

    fun checkIdentityData(content: String) {
        checkNotEmpty(content, "Identity data not found. Please verify current account by OTP")
    }

    fun checkSecondaryPassword(content: String) {
        checkNotEmpty(content, "Secondary password cannot be empty")
    }

    fun checkVerificationData(content: String) {
        checkNotEmpty(content, "Verification data not found. Please verify current account by OTP")
    }

    fun checkOtp(otp: String) {
        checkNotEmpty(otp, "OTP cannot be empty")
    }
}
