/*
 * Wraps the key string taken from an AccountInfo in an immutable value object whose equality and
 * hash depend only on that string, so keys can be compared or used as hash keys.
 */
package gms.signin;

import androidx.annotation.NonNull;

import app.games.AccountInfo;

import java.util.Arrays;

/**
 * Simple wrapper for a key returned by {@link KeyClient}.
 */
public final class AccountKey {

    private final String value;

    private AccountKey(String value) {
        this.value = value;
    }

    public static AccountKey of(AccountInfo info) {
        return new AccountKey(info.getKey());
    }

    @NonNull
    public String getValue() {
        return value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof AccountKey)) {
            return false;
        } else {
            AccountKey key = (AccountKey) other;
            String ownValue = this.value;
            String otherValue = key.value;
            //noinspection StringEquality
            return ownValue == otherValue || ownValue != null && ownValue.equals(otherValue);
        }
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.value});
    }
}
