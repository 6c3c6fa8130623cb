/*
 * Gson-mapped reply carrying a swap token and an open ID, each empty when absent.
 */
package auth.responses

import com.zalsabex.sdk.networking.model.CommonResponse
import com.google.gson.annotations.SerializedName

internal class SwapTokenResponse : CommonResponse() {
    @SerializedName("swap_token")
    val token: String = ""

    @SerializedName("open_id")
    val openId: String = ""
}
