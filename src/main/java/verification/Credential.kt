/*
 * Each subclass only tags the string with its kind, and callers tell the kinds apart by type. The
 * companion factories give Java static entry points.
 */
package verification

/**
 * What proves the account holder's identity: an OTP or the secondary password.
 */
sealed class Credential(val value: String) {
    class OtpCredential(value: String) : Credential(value)
    class SecondaryPasswordCredential(value: String) : Credential(value)

    companion object {
        @JvmStatic
        fun fromOtp(otp: String) = OtpCredential(otp)

        @JvmStatic
        fun fromPassword(password: String) = SecondaryPasswordCredential(password)
    }
}
