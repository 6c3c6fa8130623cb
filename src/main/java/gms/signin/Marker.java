package gms.signin;

import androidx.annotation.VisibleForTesting;

/**
 * Deprecated marker interface without members.
 */
@VisibleForTesting
@Deprecated
public interface Marker {

}
