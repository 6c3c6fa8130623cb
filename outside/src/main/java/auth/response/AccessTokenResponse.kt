/*
 * Holds fields that Gson fills from a server reply by their SerializedName keys; toSession then
 * copies them into a new AccessToken, taking the token URL from the given session's config.
 */
package auth.response

import com.zalsabex.sdk.SdkSession
import com.zalsabex.sdk.networking.ULongJsonAdapter
import com.zalsabex.sdk.networking.model.CommonResponse
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import token.AccessToken
import appinfo.AppIdReader

class AccessTokenResponse : CommonResponse() {
    @SerializedName("create_time")
    private var createTime: Long = 0
    @SerializedName("expiry_time")
    private var expiryTime: Long = 0
    @SerializedName("refresh_token")
    private var refreshToken: String? = null
    @SerializedName("refresh_expiry_time")
    private var refreshExpiryTime: Long = 0
    @SerializedName("platform")
    private var platform = 0
    @SerializedName("main_active_platform")
    private var mainActivePlatform = 0
    @SerializedName("access_token")
    private var accessToken: String = ""

    @SerializedName("scope")
    private var scope: List<String> = listOf()

    @JsonAdapter(ULongJsonAdapter::class)
    @SerializedName("uid")
    private var uid: String = ""
    @SerializedName("open_id")
    private var openId:String = ""

    fun toSession(session: SdkSession): AccessToken {
        // The token starts from the raw access token, the session's sdkConfig.tokenUrl and the
        // platform code, and the remaining values are set on it one by one.
        val token = AccessToken(
            accessToken, session.sdkConfig.tokenUrl,
            platform
        )
        token.setRefreshToken(refreshToken)
        // Both expiry times are stored here as Long but passed on as Int through toInt.
        token.setExpiryTime(expiryTime.toInt())
        token.setRefreshExpiryTime(refreshExpiryTime.toInt())
        token.setMainActivePlatform(mainActivePlatform)
        token.setOpenId(openId)
        // The uid set on the token is read from AppIdReader.readUid() at the moment toSession
        // runs.
        token.setUid(AppIdReader.readUid())
        return token
    }

}
