/*
 * Requests Android runtime permissions through a headless fragment. request reports a grant at
 * once below API M or for an empty list; otherwise it adds a fragment with no container, carrying
 * the permission list in its arguments. In onCreate the fragment reports a grant immediately if
 * the helper finds all permissions held, or else asks the system with request code 1112.
 * onRequestPermissionsResult then reports granted or denied, and every path that reports also
 * removes the fragment.
 */
package app.capture;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import listener.PermissionCallback;
import media.util.AndroidUtils;

import java.util.ArrayList;

public class PermissionFragment extends Fragment {

    private PermissionCallback callback;

    public static void request(Context context, ArrayList<String> allPermissions, PermissionCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || allPermissions.size() == 0) {
            if(callback != null) {
                callback.onPermissionGranted();
            }
        } else {
            PermissionFragment fragment = new PermissionFragment();
            fragment.setCallback(callback);
            // The context must be an Activity, or this cast throws ClassCastException.
            Activity activity = (Activity) context;
            Bundle arguments = new Bundle();
            String[] permissions = allPermissions.toArray(new String[allPermissions.size()]);
            arguments.putStringArray("PERMISSION_LIST",permissions);
            fragment.setArguments(arguments);
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            // Container id 0 attaches the fragment without any view, so it exists only to receive
            // lifecycle and result callbacks.
            transaction.add(0,fragment);
            transaction.commit();
        }
    }

    private boolean allGranted(int[] grantResults) {
        // An empty result array, which Android returns when the request is interrupted, counts as
        // denied.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void dismiss() {
        // Clearing the callback first ensures no further reports reach it after removal.
        callback = null;
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions  = getArguments().getStringArray("PERMISSION_LIST");
        if (AndroidUtils.hasPermissions(getActivity(), permissions)) {
            if (callback != null) {
                callback.onPermissionGranted();
            }
            dismiss();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions, 1112);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for other request codes are ignored and leave the fragment attached.
        if (requestCode == 1112) {
            if (allGranted(grantResults)) {
                if (callback != null) {
                    callback.onPermissionGranted();
                }
            } else {
                if (callback != null) {
                    callback.onPermissionDenied();
                }
            }
            dismiss();
        }
    }
}
