package network;

import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Simple name/value pair holder class to represent a single parameter for the HTTP request
 */
public class NameValuePair {
    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {
        // Null and empty input both become "", so neither field is ever null.
        this.name = TextUtils.isEmpty(name) ? "" : name;
        this.value = TextUtils.isEmpty(value) ? "" : value;
    }

    @NonNull
    @Override
    public String toString() {
        return "[" + name + " -> " + value + "]";
    }
}
