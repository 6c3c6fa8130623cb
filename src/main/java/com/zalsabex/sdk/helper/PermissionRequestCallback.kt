/*
 * Acts as a boolean callback: when the value is true and the message id is nonzero, it shows a
 * long toast from that string resource. In every case it then asks for the permission through
 * ActivityCompat, and the result returns to the activity under requestCode.
 */
package com.zalsabex.sdk.helper

import android.app.Activity
import android.widget.Toast
import androidx.core.app.ActivityCompat

internal class PermissionRequestCallback(
    private val messageResId: Int,
    private val activity: Activity,
    private val permission: String,
    private val requestCode: Int,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        handleResult(granted)
    }

    fun handleResult(granted: Boolean) {
        if (granted && messageResId != 0) {
            Toast.makeText(activity, activity.getString(messageResId), Toast.LENGTH_LONG).show()
        }
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }
}
