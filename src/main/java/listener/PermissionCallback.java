/*
 * Receives whether a permission request was granted or denied.
 */
package listener;

public interface PermissionCallback {
    void onPermissionGranted();
    void onPermissionDenied();
}
