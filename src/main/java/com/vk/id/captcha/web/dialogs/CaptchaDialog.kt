package com.vk.id.captcha.web.dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Build
import com.vk.id.captcha.CaptchaCancel
import com.vk.id.captcha.R
import com.vk.id.captcha.api.VKCaptcha

/**
 * Dialog that finishes its activity and cancels the captcha when it is closed
 */
class CaptchaDialog(private val activity: Activity) : Dialog(activity) {

    private var isClosed = false

    /**
     * Finishes the activity, plays the fade pair and reports the close once, so the captcha never
     * stays open after the dialog goes away.
     */
    private fun closeDialog() {
        if (isClosed) return
        isClosed = true
        activity.finish()
        // overrideActivityTransition exists from API 34; older versions use the deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            activity.overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_CLOSE,
                R.anim.fade_in,
                R.anim.fade_out,
            )
        } else {
            @Suppress("DEPRECATION")
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        // Reported as DialogClose, unlike the fragment's retry button, which reports
        // FragmentClose.
        VKCaptcha.closeCaptcha(CaptchaCancel.DialogClose)
    }

    override fun dismiss() {
        super.dismiss()
        closeDialog()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        closeDialog()
    }
}
