/*
 * Private constructor and no members; the class exists only as a type and is never instantiated.
 */
package app.games;

/**
 * Marks the package-private constructor of ConnectOptions; never made.
 */
final class ConnectOptionsMarker {
    private ConnectOptionsMarker() {
    }
}
