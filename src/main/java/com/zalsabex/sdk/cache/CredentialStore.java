/*
 * Keeps the session token and a login pair in a string map whose storage subclasses supply through
 * getAllEntries, putAllEntries and removeKey. The token is turned into JSON on save and parsed
 * back on load, and each step logs and swallows its own failure. The login pair sits under the uid
 * and pwd keys, and readCredential hands out the uid only once.
 */
package com.zalsabex.sdk.cache;

import android.text.TextUtils;

import com.zalsabex.sdk.helper.Logger;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

import token.AccessToken2;

/**
 * Base of the credential stores: a flat map of strings, in which the session token is kept as
 * JSON under one key, and a login pair under the primary (uid) and secondary (pwd) keys.
 */
public abstract class CredentialStore {
    private static final String TOKEN_KEY = "com.ixtefen.msdk.token";

    public abstract Map getAllEntries();

    public abstract void putAllEntries(Map entries);

    public abstract void removeKey(String key);

    public String getPrimaryKey() {
        return "uid";
    }

    public String getSecondaryKey() {
        return "pwd";
    }

    /** The stored token, or null when none is stored or it cannot be read. */
    public AccessToken2 load() {
        // A missing key gives null here, which the emptiness check below turns into a null token
        // rather than a parse error.
        String json = (String) getAllEntries().get(TOKEN_KEY);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return AccessToken2.fromJson(new JSONObject(json));
        } catch (Exception e) {
            Logger.exception(e);
            return null;
        }
    }

    public void saveToken(AccessToken2 token) {
        try {
            // Only the token key is written, so clear needs to remove just this one key.
            putAllEntries(Collections.singletonMap(TOKEN_KEY, token.toJson().toString()));
        } catch (Exception e) {
            Logger.exception(e);
        }
    }

    public void clear() {
        removeKey(TOKEN_KEY);
    }

    public void save(String uid, String pwd) {
        Map<String, String> pair = new java.util.HashMap<>();
        pair.put(getPrimaryKey(), uid);
        pair.put(getSecondaryKey(), pwd);
        putAllEntries(pair);
    }

    public void store(Map credentials) {
        putAllEntries(credentials);
    }

    public void remove(String key) {
        removeKey(key);
    }

    /** The primary-key value, which is then removed. */
    public String readCredential() {
        String value = (String) getAllEntries().get(getPrimaryKey());
        // Removing after reading makes the uid a one-time value: a second call without a new save
        // finds the key gone.
        removeKey(getPrimaryKey());
        return value;
    }
}
