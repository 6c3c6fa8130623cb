/*
 * Private constructor and no members; the class exists only as a type and is never instantiated.
 */
package app.games;

/**
 * Marks the package-private constructor of ConnectOptionsBuilder; never made.
 */
final class OptionsBuilderMarker {
    private OptionsBuilderMarker() {
    }
}
