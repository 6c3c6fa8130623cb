/*
 * Decides whether a view is a text field that may hold sensitive input. It checks password
 * masking, a Luhn-valid card number in the text, and input types for person name, postal address,
 * phone or email. For email it also pattern-matches the text.
 */
package input.validation

import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.View
import android.widget.TextView

object SensitiveFieldChecker {

    /** Luhn checksum over a 12–19 digit number, ignoring whitespace. */
    private fun isValidCardNumber(tv: TextView): Boolean {
        val digits = Regex("\\s").replace(tv.text.toString(), "")
        // Counted after whitespace is stripped; any non-digit inside the length range rejects the
        // number in the loop.
        if (digits.length !in 12..19) return false
        var sum = 0
        var alt = false
        for (i in digits.indices.reversed()) {
            if (!digits[i].isDigit()) return false
            var n = digits[i].digitToInt()
            // Every second digit from the right is doubled and its digits summed, so 7 becomes 14,
            // which becomes 4+1=5.
            if (alt) { n *= 2; if (n > 9) n = n % 10 + 1 }
            sum += n; alt = !alt
        }
        return sum % 10 == 0
    }

    private fun isEmailField(tv: TextView): Boolean {
        // Masking to class and variation lets flags such as auto-correct stay set without breaking
        // the match. Otherwise the current text decides, via the platform email pattern.
        if ((tv.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)) ==
            (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) return true
        val text = tv.text.toString()
        return if (!text.isNullOrEmpty()) Patterns.EMAIL_ADDRESS.matcher(text).matches() else false
    }

    /**
     * Matches the exact variation value or any view currently masked by
     * PasswordTransformationMethod.
     */
    private fun isPasswordField(tv: TextView): Boolean =
        tv.inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
        tv.transformationMethod is PasswordTransformationMethod

    private fun isPersonNameField(tv: TextView): Boolean =
        (tv.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)) ==
            (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)

    private fun isPhoneField(tv: TextView): Boolean =
        tv.inputType == InputType.TYPE_CLASS_PHONE

    private fun isPostalAddressField(tv: TextView): Boolean =
        (tv.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)) ==
            (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS)

    @JvmStatic
    fun isSensitiveField(v: View?): Boolean {
        // Non-TextView views and null are never treated as sensitive.
        val tv = v as? TextView ?: return false
        // The checks short-circuit in this order, so the Luhn scan of the text runs only when the
        // password check fails.
        return isPasswordField(tv) || isValidCardNumber(tv) ||
               isPersonNameField(tv) || isPostalAddressField(tv) ||
               isPhoneField(tv) || isEmailField(tv)
    }
}
