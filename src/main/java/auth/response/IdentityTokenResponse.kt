/*
 * Reply model whose only field, identity_token, Gson fills, defaulting to empty.
 */
package auth.response

import com.zalsabex.sdk.networking.model.CommonResponse
import com.google.gson.annotations.SerializedName

class IdentityTokenResponse : CommonResponse() {
    @SerializedName("identity_token")
    val identityToken = ""
}
