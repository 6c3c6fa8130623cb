/*
 * Gson-mapped access-token reply. toSessionToken builds an AccessToken2 from the access token, the
 * session's user type value and the platform. It then sets the refresh token, expiry times,
 * primary platform, open ID and issue time through setters.
 */
package auth.responses

import com.zalsabex.sdk.Session
import com.zalsabex.sdk.helper.AccountUtils
import com.zalsabex.sdk.networking.ULongJsonAdapter
import com.zalsabex.sdk.networking.model.CommonResponse
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import token.AccessToken2

internal class AccessTokenResponse : CommonResponse() {

    @SerializedName("access_token")
    private var accessToken: String = ""

    @SerializedName("expiry_time")
    private var expiryTimesInSeconds: Long = 0L

    @SerializedName("refresh_token")
    private var refreshToken: String? = null

    @SerializedName("refresh_expiry_time")
    private var refreshExpiryTime: Long = 0L

    @SerializedName("create_time")
    private var createTimestamp: Long = 0L

    /**
     * uid is parsed through ULongJsonAdapter instead of Gson's plain String handling.
     */
    @JsonAdapter(ULongJsonAdapter::class)
    @SerializedName("uid")
    private var uid: String = ""

    @SerializedName("open_id")
    private var openId: String = ""

    @SerializedName("scope")
    private var scope: List<String> = emptyList()

    @SerializedName("main_active_platform")
    private var primaryPlatform: Int = 0

    @SerializedName("platform")
    private var platform: Int = 0

    fun toSessionToken(session: Session) : AccessToken2 {
        val newAccessToken = AccessToken2(
            this.accessToken,
            session.getUserType().getValue(),
            platform
        ).apply {
            // Null when the reply has no refresh_token, and passed on unchanged.
            setRefreshToken(this@AccessTokenResponse.refreshToken)
            // toInt keeps only the low 32 bits: 3600L stays 3600, while 2147483648L becomes
            // -2147483648.
            setExpiryTime(this@AccessTokenResponse.expiryTimesInSeconds.toInt())
            setRefreshExpiryTime(this@AccessTokenResponse.refreshExpiryTime.toInt())
            setPrimaryPlatform(this@AccessTokenResponse.primaryPlatform)
            setOpenId(this@AccessTokenResponse.openId)
            // The issue time is read from the clock at conversion, not taken from create_time.
            setIssuedAt(AccountUtils.nowSeconds())
        }

        return newAccessToken
    }
}
