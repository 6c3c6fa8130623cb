/*
 * Stores string entries in a named SharedPreferences file, with one file per factory method,
 * behind the CredentialStore map operations. Reads copy every key into a fresh map as strings;
 * putAllEntries batches all puts in one editor and applies them together.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalsabex.sdk.SdkFacade;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * saving token using shared preferences
 */
public class TokenCache extends CredentialStore implements Serializable {
    private String prefsName;
    private final SharedPreferences prefs;

    public TokenCache(Context context) {
        this(context, null);
    }

    public static TokenCache createDefault() {
        return new TokenCache(SdkFacade.getAppContext());
    }

    public static TokenCache createBindToken() {
        return new TokenCache(SdkFacade.getAppContext(), "com.ixtefen.msdk.bind_token");
    }

    public static TokenCache createAppPlatformBindToken() {
        return new TokenCache(SdkFacade.getAppContext(), "com.ixtefen.msdk.app_platform_bind_token");
    }

    public static TokenCache createAccountSecurityToken() {
        return new TokenCache(SdkFacade.getAppContext(), "com.ixtefen.msdk.account_security_verifier_token");
    }

    public TokenCache(Context context, String prefsName) {
        this.prefsName = prefsName;
        // A null or empty name falls back to the default token file, which the one-argument
        // constructor and createDefault therefore share.
        if (TextUtils.isEmpty(prefsName)) {
            this.prefsName = "com.ixtefen.msdk.token_cache";
        }
        Context appContext = context.getApplicationContext();
        // Uses the application context when there is one, otherwise the context given.
        prefs = (appContext != null ? appContext : context).getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
    }

    private String asString(Object value) {
        // null and non-String values are stored as empty strings.
        return value instanceof String ? (String) value : "";
    }

    @Override
    public Map getAllEntries() {
        HashMap<String, String> result = new HashMap<>();
        for (String key : prefs.getAll().keySet()) {
            // Each value is read back as a String with "" as default.
            result.put(key, prefs.getString(key, ""));
        }
        return result;
    }

    @Override
    public void removeKey(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    @Override
    public void putAllEntries(Map entries) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Object key : entries.keySet()) {
            editor.putString((String) key, asString(entries.get(key)));
        }
        // One apply for the whole map, so the entries are committed together.
        editor.apply();
    }

    public void clearAll() {
        SharedPreferences.Editor editor = prefs.edit();
        // Clears only this instance's file; the other token files are left as they are.
        editor.clear();
        editor.apply();
    }
}
