/*
 * Asks the user for screen-capture consent through a fragment that starts as soon as it is
 * attached. onAttach launches the MediaProjectionManager capture intent with request code 1111.
 * The result comes back in onActivityResult: RESULT_OK passes the returned Intent to onGranted,
 * and any other result calls onDenied with a fixed reason string. Either way the fragment then
 * removes itself.
 */
package app.capture;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import app.callback.PermissionResultListener;

public class ScreenCaptureFragment extends Fragment {

    private PermissionResultListener callback;
    private MediaProjectionManager projectionManager;

    private void onAttachStart(Context context) {
        startCapture();
    }

    public void dismiss() {
        projectionManager = null;
        Activity activity = getActivity();
        FragmentManager fragmentManager = activity.getFragmentManager();
        fragmentManager.beginTransaction().remove(this).commit();
    }

    public void startCapture() {
        // "media_projection" is the value of Context.MEDIA_PROJECTION_SERVICE.
        projectionManager = (MediaProjectionManager) getActivity().getSystemService("media_projection");
        Intent intent = projectionManager.createScreenCaptureIntent();
        startActivityForResult(intent, 1111, null);
    }

    public void setCallback(PermissionResultListener callback) {
        this.callback = callback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1111) {
            if (resultCode == Activity.RESULT_OK) {
                if (callback != null) {
                    callback.onGranted(data);
                }
            } else {
                if (callback != null) {
                    callback.onDenied("SCREEN_RECORDING_PERMISSION_UNAVAILABLE");
                }
            }
            dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs after super.onAttach, so adding the fragment is enough to launch the capture
        // prompt.
        onAttachStart(activity);
    }
}
