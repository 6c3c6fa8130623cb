/*
 * Gson fills these contact fields by their SerializedName keys; requestExecCountdown has a private
 * setter, so other code can read it but not change it.
 */
package auth.response

import com.zalsabex.sdk.networking.model.CommonResponse
import com.google.gson.annotations.SerializedName

class AccountContactResponse : CommonResponse() {
    @SerializedName("request_exec_countdown")
    var requestExecCountdown = 0L
        private set

    @SerializedName("mobile")
    val mobile = ""

    @SerializedName("email")
    val email = ""

    @SerializedName("mobile_to_be")
    val mobileToBe = ""

    @SerializedName("email_to_be")
    val emailToBe = ""
}
