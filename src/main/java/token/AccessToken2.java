/*
 * Holds one session token with its login type, platforms, open id, refresh token, expiry and issue
 * time. parse builds it from a server response and stamps the issue time from the current clock.
 * toJson and fromJson carry it to and from the cache under their own key names, so the two JSON
 * forms are not interchangeable: the cache uses "token" where a response has "access_token".
 * isValid looks only at the token text and the expiry.
 */
package token;

import android.text.TextUtils;

import com.zalsabex.sdk.helper.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session's access token as the account server issues it (open id, platforms, expiry, refresh
 * token and its expiry) and as the token cache keeps it.
 */
public class AccessToken2 {
    private String token;
    private int loginType;
    private int platform;
    private int primaryPlatform;
    private int status;
    private String openId;
    private String refreshToken;
    /**
     * isValid compares this directly with AccountUtils.nowSeconds(), so it is an absolute time in
     * seconds, not a duration; it is 0 when the response or cache lacks it.
     */
    private int expiryTime;
    private int refreshExpiryTime;
    private long issuedAt;

    public AccessToken2(String token, int loginType, int platform) {
        this.token = token;
        this.loginType = loginType;
        this.platform = platform;
    }

    /** Reads a token grant or exchange response; authType is the login type the token is for. */
    public static AccessToken2 parse(int authType, JSONObject json) throws JSONException {
        // access_token and open_id are required and throw JSONException when missing. A missing
        // platform falls back to authType, so such a token records the login type as its platform
        // too.
        AccessToken2 t = new AccessToken2(json.getString("access_token"), authType, json.optInt("platform", authType));
        t.openId = json.getString("open_id");
        t.primaryPlatform = json.optInt("main_active_platform");
        // The null fallback keeps an absent refresh token as null rather than an empty string.
        t.refreshToken = json.optString("refresh_token", null);
        t.expiryTime = json.optInt("expiry_time");
        t.refreshExpiryTime = json.optInt("refresh_expiry_time");
        // status is not read from a response and stays 0; issuedAt is the time this response was
        // parsed, not a server time.
        t.issuedAt = AccountUtils.nowSeconds();
        return t;
    }

    /** Reads the form toJson wrote. */
    public static AccessToken2 fromJson(JSONObject json) throws JSONException {
        AccessToken2 t = new AccessToken2(json.getString("token"), json.optInt("login_type"), json.optInt("platform"));
        t.openId = json.optString("open_id", null);
        t.primaryPlatform = json.optInt("primary_platform");
        t.status = json.optInt("status");
        t.refreshToken = json.optString("refresh_token", null);
        t.expiryTime = json.optInt("expiry_time");
        t.refreshExpiryTime = json.optInt("refresh_expiry_time");
        t.issuedAt = json.optLong("issued_at");
        return t;
    }

    public JSONObject toJson() throws JSONException {
        // A null openId or refreshToken is left out, because JSONObject.put with a null value
        // removes the key; fromJson then reads them back as null through its null fallbacks.
        return new JSONObject().put("token", token).put("login_type", loginType).put("platform", platform)
                .put("open_id", openId).put("primary_platform", primaryPlatform).put("status", status)
                .put("refresh_token", refreshToken).put("expiry_time", expiryTime)
                .put("refresh_expiry_time", refreshExpiryTime).put("issued_at", issuedAt);
    }

    /** A token is valid while it is not empty and its expiry time (seconds since the epoch) is ahead. */
    public boolean isValid() {
        // The comparison is strict: with expiryTime 1000 a token is valid at second 999 and
        // invalid at 1000. A missing expiry of 0 makes any token invalid.
        return !TextUtils.isEmpty(token) && expiryTime > AccountUtils.nowSeconds();
    }

    public String getToken() { return token; }
    public int getLoginType() { return loginType; }
    public void setLoginType(int loginType) { this.loginType = loginType; }
    public int getPlatform() { return platform; }
    public int getPrimaryPlatform() { return primaryPlatform; }
    public void setPrimaryPlatform(int primaryPlatform) { this.primaryPlatform = primaryPlatform; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getOpenId() { return openId; }
    public void setOpenId(String openId) { this.openId = openId; }
    public String getRefreshToken() { return refreshToken; }
    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
    public int getExpiryTime() { return expiryTime; }
    public void setExpiryTime(int expiryTime) { this.expiryTime = expiryTime; }
    public void setRefreshExpiryTime(int refreshExpiryTime) { this.refreshExpiryTime = refreshExpiryTime; }
    public void setIssuedAt(long issuedAt) { this.issuedAt = issuedAt; }
}
