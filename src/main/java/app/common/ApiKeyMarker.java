/*
 * Private constructor and no members; the class exists only as a type and is never instantiated.
 */
package app.common;

/**
 * Marks the package-private constructors of ApiKey and its Builder; never made.
 */
final class ApiKeyMarker {
    private ApiKeyMarker() {
    }
}
