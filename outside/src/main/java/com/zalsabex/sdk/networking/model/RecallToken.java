package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.networking.ULongJsonAdapter;

import serialization.FieldName;
import serialization.UseAdapter;

/**
 * Parsed token record. Fields start at non-null defaults: empty strings, zeros, and -1 for scopes.
 */
public class RecallToken {

    @FieldName("platform")
    private int originalPlatform = 0;

    @FieldName("login_platform")
    private int loginPlatform = 0;

    @FieldName("access_token")
    private String accessToken = "";

    @FieldName("create_time")
    private long createTime = 0;

    @FieldName("expiry_time")
    private long expiryTime = 0;

    /**
     * uid is kept as a String, not a number, and its JSON value is read through ULongJsonAdapter.
     */
    @UseAdapter(ULongJsonAdapter.class)
    @FieldName("uid")
    private String uid = "";

    @FieldName("open_id")
    private String openId = "";

    @FieldName("scope")
    private long scopes = -1L;

    @FieldName("main_active_platform")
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
     * This is the only setter, so loginPlatform is the one field callers can change after parsing.
     */
    public void setLoginPlatform(int loginPlatform) {
        this.loginPlatform = loginPlatform;
    }
}
