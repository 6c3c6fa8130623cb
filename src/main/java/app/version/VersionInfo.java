/*
 * Holds the version string as a non-null compile-time constant.
 */
package app.version;

import androidx.annotation.NonNull;

public final class VersionInfo {
	public static final @NonNull String VERSION = "6.0.1";
}
