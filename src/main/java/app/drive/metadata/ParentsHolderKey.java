/*
 * Always yields the fixed key "parentsExtraHolder", used as ParentsField's cleaner key.
 */
package app.drive.metadata;

final class ParentsHolderKey implements KeyProvider {
    @Override
    public final String key() {
        return "parentsExtraHolder";
    }
}
