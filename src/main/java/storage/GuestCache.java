/*
 * Keeps one shared instance over a private preferences file holding two string entries.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The guest account (uid and secret) kept in the app's preferences, so a guest keeps its account
 * when the account store is empty.
 */
public class GuestCache {
    private static volatile GuestCache instance;
    private final SharedPreferences prefs;

    private GuestCache(Context context) {
        prefs = context.getSharedPreferences("com.ixtefen.msdk.guest_cache", Context.MODE_PRIVATE);
    }

    public static synchronized GuestCache getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so an activity passed here
            // is not held.
            instance = new GuestCache(context.getApplicationContext());
        }
        return instance;
    }

    public String getGuestUid() {
        // null until saveGuest has run, or after clear.
        return prefs.getString("uid", null);
    }

    public String getGuestSecret() {
        return prefs.getString("secret", null);
    }

    public void saveGuest(String uid, String secret) {
        // apply writes in the background; reads from this object see the new values at once.
        prefs.edit().putString("uid", uid).putString("secret", secret).apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
