/*
 * Reply model carrying swap_token and open_id, both filled by Gson and empty by default.
 */
package auth.response

import com.zalsabex.sdk.networking.model.CommonResponse
import com.google.gson.annotations.SerializedName

class SwapTokenResponse : CommonResponse() {
    @SerializedName("swap_token")
    val swapToken = ""

    @SerializedName("open_id")
    val openId = ""
}
