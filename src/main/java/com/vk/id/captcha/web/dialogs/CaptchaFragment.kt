/*
 * Shows the captcha screen as a dialog pinned to the bottom of the screen. onCreateDialog supplies
 * a CaptchaDialog, onCreateView inflates the layout, sets the logo and antenna images and wires
 * the retry button, and onStart sizes the window. Leaving through the retry button or through the
 * dialog both finish the hosting activity and report a cancel to VKCaptcha.
 */
package com.vk.id.captcha.web.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.DialogFragment
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import com.vk.id.captcha.CaptchaCancel
import com.vk.id.captcha.R
import com.vk.id.captcha.api.VKCaptcha

/**
 * Fragment implementation for captcha dialog
 */
class CaptchaFragment : DialogFragment() {

    private var logoView: ImageView?= null
    private var antennaView: ImageView?= null
    private var retryButton: Button?= null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Because this is a CaptchaDialog, dismissing it or pressing back also finishes the
        // activity and reports CaptchaCancel.DialogClose.
        return CaptchaDialog(activity)
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The layout is inflated with no parent, which the lint suppression allows, so the window
        // size comes from onStart rather than from the layout root.
        val view = inflater?.inflate(R.layout.vk_captcha_fragment, null)
        logoView = view?.findViewById(R.id.vkid_logo)
        antennaView = view?.findViewById(R.id.antenna)
        retryButton = view?.findViewById(R.id.retry_btn)

        logoView?.setImageResource(com.vk.id.captcha.R.drawable.logo_vkid)
        antennaView?.setImageResource(com.vk.id.captcha.R.drawable.antenna)

        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        retryButton?.setOnClickListener {
            // Ends the host and reports FragmentClose, which tells this close apart from a dialog
            // dismissal.
            activity.finish()
            VKCaptcha.closeCaptcha(CaptchaCancel.FragmentClose)
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Applied on each start: the window is stretched to full width, its height wraps the
        // content, and it is anchored to the bottom edge.
        dialog?.window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
        dialog?.window?.setGravity(Gravity.BOTTOM)
    }
}
