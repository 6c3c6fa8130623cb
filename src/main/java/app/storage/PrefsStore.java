/*
 * Wraps one SharedPreferences file, chosen by the subclass through getContext and getPrefsName,
 * with put and get helpers for long and string values. Every helper tolerates a null prefs: writes
 * are dropped and reads return the given default.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsStore {

    protected SharedPreferences prefs;

    public PrefsStore() {
        // getContext runs here, during construction, before subclass fields are initialised; if it
        // returns null, prefs stays null until ensurePrefs is called again.
        ensurePrefs();
    }

    protected abstract Context getContext();

    protected String getPrefsName() {
        return "";
    }

    public void putLong(String key, long value) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void putString(String key, String value) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public long getLong(String key, long defaultVal) {
        if (prefs == null) {
            return defaultVal;
        }

        return prefs.getLong(key, defaultVal);
    }

    public String getString(String key, String defaultVal) {
        if (prefs == null) {
            return defaultVal;
        }

        return prefs.getString(key, defaultVal);
    }

    /**
     * Opens prefs only once a context is available and never replaces an existing instance.
     */
    public void ensurePrefs() {
        if (prefs == null) {
            Context context = getContext();
            if (context != null) {
                prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
            }
        }
    }
}
