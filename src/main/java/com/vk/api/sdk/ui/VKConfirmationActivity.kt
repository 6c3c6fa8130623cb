/*
 * Shows a confirmation dialog over an otherwise empty activity and stores the user's answer in a
 * shared flag. show posts launch to the main thread, which starts the activity in a new task with
 * the message as an intent extra, and onCreate puts that message in the dialog. OK sets
 * isConfirmed to true, while Cancel or dismissing the dialog sets it to false. Each of these then
 * finishes the activity, which signals VKValidationLocker.
 */
package com.vk.api.sdk.ui

import com.vk.api.sdk.R
import com.vk.api.sdk.VKScheduler
import com.vk.api.sdk.utils.VKValidationLocker
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout

internal class VKConfirmationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turns off the open animation, and finish does the same for closing, so only the dialog
        // appears to come and go.
        overridePendingTransition(0, 0)
        // An empty FrameLayout gives the activity a blank content view behind the dialog.
        setContentView(FrameLayout(this))
        createDialogBuilder().setTitle(R.string.vk_confirm).setMessage(intent.getStringExtra(KEY_MESSAGE)).setPositiveButton(
            android.R.string.ok
        ) { dialog, which -> onPositiveClick(this, dialog, which) }.setNegativeButton(android.R.string.cancel) { dialog, which ->
            onNegativeClick(this, dialog, which)
        }.setOnCancelListener { dialog -> onCancel(this, dialog) }.show()
    }

    @Suppress("DEPRECATION")
    private fun createDialogBuilder(): AlertDialog.Builder {
        return if (Build.VERSION.SDK_INT >= 23) {
            AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
        } else {
            AlertDialog.Builder(this, 5)
        }
    }

    override fun finish() {
        super.finish()
        // VKValidationLocker.signal() runs in both finish and onDestroy, so it runs whichever way the activity ends,
        // possibly twice.
        VKValidationLocker.signal()
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        VKValidationLocker.signal()
    }

    companion object {
        private const val KEY_MESSAGE: String = "key_message"

        /**
         * Companion state outlives each activity, so it keeps the last answer, or the value given
         * to set, until the next dialog overwrites it.
         */
        var isConfirmed: Boolean = false
            private set

        private fun onPositiveClick(activity: VKConfirmationActivity, dialog: DialogInterface, which: Int) {
            isConfirmed = true
            activity.finish()
        }

        private fun onNegativeClick(activity: VKConfirmationActivity, dialog: DialogInterface, which: Int) {
            isConfirmed = false
            activity.finish()
        }

        private fun onCancel(activity: VKConfirmationActivity, dialog: DialogInterface) {
            isConfirmed = false
            activity.finish()
        }

        private fun launch(context: Context, message: String) {
            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity, and
            // starting an activity from such a context without it throws.
            val intent = Intent(context, VKConfirmationActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(
                KEY_MESSAGE,
                message
            )
            context.startActivity(intent)
        }

        fun show(context: Context, message: String) {
            VKScheduler.runOnMainThread({
                launch(context, message)
            })
        }

        fun set(confirmed: Boolean) {
            isConfirmed = confirmed
        }
    }
}
