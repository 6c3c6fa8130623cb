/*
 * Holds the version string as a compile-time constant that callers inline.
 */
package version;

public final class VersionInfo {

    public static final String VERSION = "7.1.1";
}
