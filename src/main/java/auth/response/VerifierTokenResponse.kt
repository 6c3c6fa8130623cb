/*
 * Reply model holding the verifier_token string that Gson reads from a response.
 */
package auth.response

import com.zalsabex.sdk.networking.model.CommonResponse
import com.google.gson.annotations.SerializedName

class VerifierTokenResponse : CommonResponse() {
    @SerializedName("verifier_token")
    val verifierToken = ""
}
