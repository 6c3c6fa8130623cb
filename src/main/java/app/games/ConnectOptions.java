/*
 * Immutable options for the connect API, compared by type and package name. The constructor is
 * package-private, so instances come from ConnectOptionsBuilder.
 */
package app.games;

import com.google.android.gms.common.internal.Objects;

public final class ConnectOptions implements com.google.android.gms.common.api.Api.ApiOptions {
    public final String packageName;

    public final int type;

    public static ConnectOptionsBuilder builder() {
        return new ConnectOptionsBuilder(null);
    }

    @Override
    public final boolean equals(Object obj) {
        // A null argument is unequal, and so is any object of another class.
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ConnectOptions)) {
            return false;
        }

        ConnectOptions connectOptions = (ConnectOptions) obj;
        return type == connectOptions.type && Objects.equal(packageName, connectOptions.packageName);
    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields that equals compares, so equal options hash alike.
        return Objects.hashCode(type, packageName);
    }

    ConnectOptions(int type, String packageName, ConnectOptionsMarker marker) {
        this.type = type;
        this.packageName = packageName;
    }
}
