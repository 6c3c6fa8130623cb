/*
 * Each subclass only tags the string with its channel. Code that accepts only some channels checks
 * the subclass, and the @JvmStatic factories let Java build recipients without going through
 * Companion.
 */
package verification

/**
 * Where an account-security OTP goes: a mobile number (SMS), an e-mail address or a WhatsApp number.
 */
sealed class Recipient(val value: String) {
    class MobileRecipient(value: String) : Recipient(value)
    class EmailRecipient(value: String) : Recipient(value)
    class WhatsAppRecipient(value: String) : Recipient(value)

    companion object {
        @JvmStatic
        fun mobile(value: String) = MobileRecipient(value)

        @JvmStatic
        fun email(value: String) = EmailRecipient(value)

        @JvmStatic
        fun whatsApp(value: String) = WhatsAppRecipient(value)
    }
}
