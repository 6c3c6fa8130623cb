/*
 * Callbacks for a permission request: granted with result data, or denied with a message.
 */
package app.callback;

import android.content.Intent;

public interface PermissionResultListener {
    void onGranted(Intent data);
    void onDenied(String errorMessage);
}
