package gms.signin;

import com.google.android.gms.common.util.VisibleForTesting;

/**
 * Deprecated marker interface without members.
 */
@VisibleForTesting
@Deprecated
public interface Marker {

}
