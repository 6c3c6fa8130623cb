/*
 * Gson-mapped reply carrying one identity token, empty when the field is absent.
 */
package auth.responses

import com.zalsabex.sdk.networking.model.CommonResponse
import com.google.gson.annotations.SerializedName

internal class IdentityTokenResponse : CommonResponse() {
    @SerializedName("identity_token")
    val identityToken: String = ""
}
