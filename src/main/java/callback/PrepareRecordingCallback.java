/*
 * Reports whether preparing to record succeeded, with result data, or failed, with a message.
 */
package callback;

import android.content.Intent;

public interface PrepareRecordingCallback {
    void onPrepareSuccess(Intent data);
    void onPrepareFailed(String errorMessage);
}
