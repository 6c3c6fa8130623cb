/*
 * Guards the account security calls against missing input. Every public check goes through
 * requireNotEmpty, which throws AuthException with ERROR_IN_PARAMS and the given message.
 * validateRecipient also limits which recipient classes are accepted.
 */
package accountsecurity

import errors.AuthException
import com.ixtefen.pay.android.ErrorCode2
import verification.Credential
import verification.Recipient
import kotlin.reflect.KClass

/**
 * Class for input validation
 */
internal object InputValidator {

    @Throws(AuthException::class)
    fun validateAppId(appId: String?) {
        requireNotEmpty(appId, "Invalid appId")
    }

    @Throws(AuthException::class)
    fun validateCredential(credential: Credential) {
        requireNotEmpty(credential.value, "Credential data cannot be empty")
    }

    @Throws(AuthException::class)
    fun validateIdentityData(content: String) {
        requireNotEmpty(content, "Identity data not found. Please verify current account by OTP")
    }

    @Throws(AuthException::class)
    fun validateRecipient(
        recipient: Recipient?,
        requiredRecipientTypes: List<KClass<out Recipient>> = listOf(
            Recipient.WhatsAppRecipient::class,
            Recipient.MobileRecipient::class,
            Recipient.EmailRecipient::class,
        ),
    ) {
        // This runs before the type check, so a null recipient fails here with its message, and
        // the !! below never throws NullPointerException.
        requireNotEmpty(recipient?.value, "OTPRecipient data cannot be empty")
        // Exact runtime classes are compared, so a subclass of an allowed type is rejected.
        // Passing a shorter list narrows the accepted channels.
        if (!requiredRecipientTypes.contains(recipient!!::class)) {
            throw AuthException(ErrorCode2.ERROR_IN_PARAMS, "Invalid recipient type")
        }
    }

    @Throws(AuthException::class)
    fun validateSecondaryPassword(content: String) {
        requireNotEmpty(content, "Secondary password cannot be empty")
    }

    @Throws(AuthException::class)
    fun validateVerificationData(content: String) {
        requireNotEmpty(content, "Verification data not found. Please verify current account by OTP")
    }

    @Throws(AuthException::class)
    fun validateOtp(otp: String) {
        requireNotEmpty(otp, "OTP cannot be empty")
    }

    @Throws(AuthException::class)
    private fun requireNotEmpty(string: String?, errorMessage: String) {
        // Only null and "" fail here; a whitespace string such as " " passes.
        if (string.isNullOrEmpty()) {
            throw AuthException(ErrorCode2.ERROR_IN_PARAMS, errorMessage)
        }
    }
}
