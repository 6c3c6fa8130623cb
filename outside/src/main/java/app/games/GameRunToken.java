package app.games;

import android.os.Parcel;
import android.os.Parcelable;

import app.common.ObjectUtils;
import parcel.BaseParcelable;
import parcel.ParcelWriter;

/**
 * Parcelable wrapper around one run token, which may be null. Equality, hash and string form
 * depend on the token alone.
 */
public final class GameRunToken extends BaseParcelable {

    private final String runToken;
    public static final Parcelable.Creator<GameRunToken> CREATOR = new GameRunTokenCreator();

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
        return ObjectUtils.equal(runToken, ((GameRunToken) o).runToken);
    }


    @Override
    public final int hashCode() {
        return ObjectUtils.hash(runToken);
    }

    @Override
    public final String toString() {
        return ObjectUtils.toStringHelper(this).add("gameRunToken", runToken).toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginHeader(parcel);
        // Field id 1 must match what GameRunTokenCreator reads. Otherwise the field is skipped and
        // the token comes back null.
        ParcelWriter.writeString(parcel, 1, runToken, false);
        ParcelWriter.finishHeader(parcel, start);
    }
}
