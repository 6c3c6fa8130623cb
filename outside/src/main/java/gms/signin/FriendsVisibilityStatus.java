/*
 * Implements FriendsVisibility as an immutable int status and parcels it through
 * FriendsVisibilityCreator. Equality, hashing and toString are static helpers that take any
 * FriendsVisibility, so they depend only on getStatus and not on the concrete class.
 */
package gms.signin;

import android.os.Parcel;
import android.os.Parcelable;

import client.ParcelableBase;
import common.ObjectUtils;

public final class FriendsVisibilityStatus extends ParcelableBase implements FriendsVisibility {

    public static final Parcelable.Creator<FriendsVisibilityStatus> CREATOR = new FriendsVisibilityCreator();
    private final int value;

    public FriendsVisibilityStatus(int value) {
        this.value = value;
    }

    static int computeHashCode(FriendsVisibility visibility) {
        // Hashes only the status, consistent with computeEquals.
        return ObjectUtils.hash(new Object[]{visibility.getStatus()});
    }

    static String buildToString(FriendsVisibility visibility) {
        ObjectUtils.ToStringHelper helper = ObjectUtils.toStringHelper(visibility);
        // The label differs from the class name, and the status is the only value shown.
        helper.add("FriendsListVisibilityStatus", visibility.getStatus());
        return helper.toString();
    }

    static boolean computeEquals(FriendsVisibility visibility, Object other) {
        // Accepts any FriendsVisibility implementation, so this status equals a different class
        // reporting the same status; null fails the type test.
        if (!(other instanceof FriendsVisibility)) {
            return false;
        } else if (other == visibility) {
            return true;
        } else {
            FriendsVisibility otherVisibility = (FriendsVisibility) other;
            return otherVisibility.getStatus() == visibility.getStatus();
        }
    }

    @Override
    public final int getStatus() {
        return this.value;
    }

    @Override
    public final boolean equals(Object other) {
        return computeEquals(this, other);
    }

    @Override
    public final int hashCode() {
        return computeHashCode(this);
    }

    @Override
    public final String toString() {
        return buildToString(this);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        FriendsVisibilityCreator.writeEntity(this, parcel, flags);
    }
}
