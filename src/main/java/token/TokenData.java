/*
 * Gson fills the private fields from the reply's snake_case keys. toToken copies them into an
 * AccessToken2. The login type is not part of the reply, so the caller supplies it.
 */
package token;

import com.google.gson.annotations.SerializedName;
import com.zalsabex.sdk.helper.AccountUtils;

/**
 * The token in the "data" of a token exchange reply.
 */
public class TokenData {
    @SerializedName("access_token") private String accessToken;
    @SerializedName("open_id") private String openId;
    @SerializedName("platform") private int platform;
    @SerializedName("main_active_platform") private int primaryPlatform;
    @SerializedName("refresh_token") private String refreshToken;
    @SerializedName("expiry_time") private long expiryTime;

    public AccessToken2 toToken(int loginType) {
        AccessToken2 token = new AccessToken2(accessToken, loginType, platform);
        token.setOpenId(openId);
        token.setPrimaryPlatform(primaryPlatform);
        token.setRefreshToken(refreshToken);
        token.setExpiryTime((int) expiryTime);
        // The issue time is the moment of conversion in seconds, not a value taken from the reply.
        token.setIssuedAt(AccountUtils.nowSeconds());
        return token;
    }
}
