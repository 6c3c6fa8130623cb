/*
 * Gson-mapped reply carrying one verifier token, empty when the field is absent.
 */
package auth.responses

import com.zalsabex.sdk.networking.model.CommonResponse
import com.google.gson.annotations.SerializedName

internal class VerifierTokenResponse : CommonResponse() {
    @SerializedName("verifier_token")
    val verifierToken: String = ""
}
