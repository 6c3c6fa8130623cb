/*
 * Acts as a boolean callback: when the value is true and the message id is nonzero, it shows a
 * long toast from that string resource. It then launches the permission request through the given
 * launcher in every case.
 */
package com.zalsabex.sdk.helper

import android.app.Activity
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher

internal class LauncherPermissionCallback(
    private val messageResId: Int,
    private val activity: Activity,
    private val launcher: ActivityResultLauncher<String>,
    private val permission: String,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        handleResult(granted)
    }

    fun handleResult(granted: Boolean) {
        if (granted && messageResId != 0) {
            Toast.makeText(activity, activity.getString(messageResId), Toast.LENGTH_LONG).show()
        }
        launcher.launch(permission)
    }
}
