/*
 * Gson-mapped reply with the current and pending mobile and email, plus a cooldown countdown; each
 * field keeps its empty or zero default when absent.
 */
package auth.responses

import com.zalsabex.sdk.networking.model.CommonResponse
import com.google.gson.annotations.SerializedName

internal class ContactStatusResponse : CommonResponse() {
    @SerializedName("mobile")
    val mobile: String = ""

    @SerializedName("email")
    val email: String = ""

    @SerializedName("mobile_to_be")
    val mobileToBe: String = ""

    @SerializedName("email_to_be")
    val emailToBe: String = ""

    @SerializedName("request_exec_countdown")
    var remainingCoolDownTime: Long = 0
        private set
}
