package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * PrefsCache - SharedPreferences wrapper for MSDK common caching
 * Singleton pattern to ensure single instance per process
 */
public class PrefsCache {
    /**
     * Volatile so the double-checked lock in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile PrefsCache instance;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    private PrefsCache(Context context) {
        prefs = context.getSharedPreferences("com.ixtefen.msdk.common_cache", Context.MODE_PRIVATE);
        // One editor is kept and reused by every put; each apply writes to disk asynchronously.
        editor = prefs.edit();
    }

    /**
     * Gets or creates PrefsCache instance
     * @param context Any context; its application context is used
     * @return PrefsCache singleton instance
     */
    public static PrefsCache getInstance(Context context) {
        if (instance == null) {
            synchronized (PrefsCache.class) {
                if (instance == null) {
                    // Only the first caller's context is ever used. Keeping the application
                    // context stops the singleton from holding on to an Activity.
                    instance = new PrefsCache(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Retrieves string value from preferences
     * @param key Preference key
     * @param defaultValue Default value if key not found
     * @return Stored value or default
     */
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Stores string value in preferences
     * @param key Preference key
     * @param value Value to store
     */
    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.apply();
    }
}
