/*
 * Keeps one process-wide SharedPreferences file of shared string values, built lazily from the
 * first Context given; Contexts passed in later calls are ignored.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class CommonCache {
    /**
     * volatile, with the double check in getInstance, lets threads see a fully built instance
     * without locking on every call.
     */
    private static volatile CommonCache instance;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    private CommonCache(Context context) {
        prefs = context.getSharedPreferences("com.ixtefen.msdk.common_cache", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static CommonCache getInstance(Context context) {
        if (instance == null) {
            synchronized (CommonCache.class) {
                if (instance == null) {
                    // Holds the application context, so the singleton keeps no Activity alive.
                    instance = new CommonCache(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public String getCachedString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putCachedString(String key, String value) {
        editor.putString(key, value);
        // apply writes to disk in the background; the new value is readable from prefs at once.
        editor.apply();
    }

    /** The message kept for the game after a logout, or "" when there is none. */
    public String getLogoutMessage() {
        return getCachedString("logout_message", "");
    }
}
