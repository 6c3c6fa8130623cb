/*
 * A boolean callback that shows the message resource as a long toast when the boolean is true and
 * the resource id is non-zero. Whatever the boolean, it then launches the ActivityResultLauncher
 * with the permission.
 */
package com.zalsabex.sdk.helper

import android.app.Activity
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher

private class LauncherPermissionAction(
    private val messageResId: Int,
    private val activity: Activity,
    private val launcher: ActivityResultLauncher<String>,
    private val permission: String
) : (Boolean) -> Unit {

    fun launchAfterRationale(granted: Boolean) {
        if (granted && messageResId != 0) {
            Toast.makeText(activity, activity.getString(messageResId), Toast.LENGTH_LONG).show()
        }
        launcher.launch(permission)
    }

    override fun invoke(p1: Boolean) {
        launchAfterRationale(p1)
    }
}
