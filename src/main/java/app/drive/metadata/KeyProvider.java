/*
 * Supplies the string key under which FieldRegistry files a cleaner.
 */
package app.drive.metadata;

public interface KeyProvider {
    String key();
}
