/*
 * A boolean callback that shows the rationale resource as a long toast when the boolean is true
 * and the resource id is non-zero. Whatever the boolean, it then requests the single permission
 * through ActivityCompat, and the result returns to the activity under requestCode.
 */
package com.zalsabex.sdk.helper

import android.app.Activity
import android.widget.Toast
import androidx.core.app.ActivityCompat

private class PermissionRationaleAction(
    private val rationaleResId: Int,
    private val activity: Activity,
    private val permission: String,
    private val requestCode: Int
) : (Boolean) -> Unit {

    fun requestAfterRationale(granted: Boolean) {
        if (granted && rationaleResId != 0) {
            Toast.makeText(activity, activity.getString(rationaleResId), Toast.LENGTH_LONG).show()
        }
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }

    override fun invoke(p1: Boolean) {
        requestAfterRationale(p1)
    }
}
