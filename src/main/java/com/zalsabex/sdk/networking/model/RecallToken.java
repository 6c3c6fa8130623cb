/*
 * Gson model for one recall token entry, mapping JSON keys to fields through SerializedName. The
 * field initializers act as defaults for keys the JSON omits, and apart from setLoginPlatform the
 * fields are read-only.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.networking.ULongJsonAdapter;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.JsonAdapter;

public class RecallToken {

    @SerializedName("platform")
    private int originalPlatform = 0;

    @SerializedName("login_platform")
    private int loginPlatform = 0;

    @SerializedName("access_token")
    private String accessToken = "";

    @SerializedName("create_time")
    private long createTime = 0;

    @SerializedName("expiry_time")
    private long expiryTime = 0;

    /**
     * Read and written through ULongJsonAdapter instead of Gson's default String handling.
     */
    @JsonAdapter(ULongJsonAdapter.class)
    @SerializedName("uid")
    private String uid = "";

    @SerializedName("open_id")
    private String openId = "";

    /**
     * Stays -1 when the response has no scope key.
     */
    @SerializedName("scope")
    private long scopes = -1L;

    @SerializedName("main_active_platform")
    private int primaryPlatform = 0;

    public String getAccessToken() {
        return accessToken;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public int getLoginPlatform() {
        return loginPlatform;
    }

    public String getOpenId() {
        return openId;
    }

    public int getOriginalPlatform() {
        return originalPlatform;
    }

    public int getPrimaryPlatform() {
        return primaryPlatform;
    }

    public long getScopes() {
        return scopes;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Lets loginPlatform be replaced after parsing, the only field that can change.
     */
    public void setLoginPlatform(int loginPlatform) {
        this.loginPlatform = loginPlatform;
    }
}
