package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zalsabex.sdk.PlatformSdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * TokenCache — SharedPreferences-backed token storage for MSDK.
 * Supports multiple cache names for different token purposes
 * (e.g., bind tokens, platform bind tokens, verifier tokens).
 */
public class TokenCache extends TokenStorage implements Serializable {

    /**
     * Names the SharedPreferences file. Each distinct name keeps its own separate set of entries.
     */
    private String cacheName;
    private final SharedPreferences prefs;

    /**
     * Constructor with default cache name.
     * @param context Any context; its application context is preferred
     */
    public TokenCache(Context context) {
        this(context, null);
    }

    /**
     * Constructor with custom cache name for different token purposes.
     * @param context Any context; its application context is preferred
     * @param cacheName SharedPreferences file name (null or empty falls back to default)
     */
    public TokenCache(Context context, String cacheName) {
        this.cacheName = cacheName;
        if (TextUtils.isEmpty(cacheName)) {
            this.cacheName = "com.ixtefen.msdk.token_cache";
        }
        // getApplicationContext can return null on a context that is not yet attached, so fall
        // back to the given one.
        Context safeContext = context.getApplicationContext();
        if (safeContext == null) {
            safeContext = context;
        }
        prefs = safeContext.getSharedPreferences(this.cacheName, Context.MODE_PRIVATE);
    }

    public static TokenCache createDefault() {
        return new TokenCache(PlatformSdk.getAppContext());
    }

    @NonNull
    public static TokenCache createBindToken() {
        // Each factory uses a fixed file name, so all instances from the same factory share their
        // data.
        return new TokenCache(PlatformSdk.getAppContext(), "com.ixtefen.msdk.bind_token");
    }

    @NonNull
    public static TokenCache createAppPlatformBindToken() {
        return new TokenCache(PlatformSdk.getAppContext(), "com.ixtefen.msdk.app_platform_bind_token");
    }

    @NonNull
    public static TokenCache createAccountSecurityVerifierToken() {
        return new TokenCache(PlatformSdk.getAppContext(), "com.ixtefen.msdk.account_security_verifier_token");
    }

    private String toStringValue(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        return "";
    }

    @Override
    public Map<String, String> getAll() {
        // Returns a fresh copy; changing the returned map does not write back.
        HashMap<String, String> map = new HashMap<>();
        Set<String> keys = prefs.getAll().keySet();
        for (String key : keys) {
            map.put(key, prefs.getString(key, ""));
        }
        return map;
    }

    @Override
    public void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    @Override
    public void putAll(Map<String, String> map) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : map.keySet()) {
            // A null value is stored as "" and does not remove the key.
            editor.putString(key, toStringValue(map.get(key)));
        }
        // All puts go out together in a single apply, written to disk asynchronously.
        editor.apply();
    }

    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        // Wipes only this cache's file; other named caches are untouched.
        editor.clear();
        editor.apply();
    }
}
