package gms.signin;

import android.os.Parcelable;

/**
 * Parcelable friends list visibility status.
 */
public interface FriendsVisibility extends Parcelable {
    /** Returns the friends list visibility status. */
    int getStatus();
}
