/*
 * Safe-parcelable wrapper around one run token string, which is written as field 1 and read back
 * by GameRunTokenCreator. Equality, hash and text form all depend on that string alone.
 */
package app.games;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class GameRunToken extends AbstractSafeParcelable {

    private final String runToken;
    public static final Parcelable.Creator<GameRunToken> CREATOR = new GameRunTokenCreator();

    /**
     * Package-private, so tokens are created by the creator or by other code in this package.
     */
    GameRunToken(String runToken) {
        this.runToken = runToken;
    }

    public final String getRunToken() {
        return runToken;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GameRunToken)) {
            return false;
        }
        return Objects.equal(runToken, ((GameRunToken) o).runToken);
    }


    @Override
    public final int hashCode() {
        return Objects.hashCode(runToken);
    }

    @Override
    public final String toString() {
        return Objects.toStringHelper(this).add("gameRunToken", runToken).toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // With writeNull set to false, a null token writes no field, and the creator then leaves
        // it null.
        SafeParcelWriter.writeString(parcel, 1, runToken, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
