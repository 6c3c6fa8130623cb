/*
 * Shows a registration web form in a retained DialogFragment. newInstance validates its inputs and
 * adds the access token, region, app id and locale as query parameters. It then packs everything
 * into DialogParams and shows the dialog, and onCreate reads those back and seeds
 * userInteractionResult. The page reports through RegistrationFormJsBridge, whose callback
 * overwrites the stored result, and any dismiss outside a configuration change hands that result
 * to the Listener. The result survives recreation through the saved state bundle, while the
 * listener survives only through the retained instance.
 */
package com.zalsabex.sdk.registration

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import com.zalsabex.sdk.SdkFacade
import com.ixtefen.pay.android.ErrorCode2
import jsbridge.JsBridgeRegistry
import network.NetworkAgent
import com.zalsabex.sdk.helper.AccountUtils
import com.zalsabex.sdk.helper.Logger
import util.SdkUtils
import web.SdkWebView
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.math.min

/**
 * Must be built through newInstance, because onCreate requires the DialogParams it puts in the
 * arguments.
 */
class RegistrationFormWebDialog : DialogFragment() {
    /**
     * onShown fires on every onStart, so it can repeat; onSubmitted and onClosed fire together on
     * each dismiss that is not a configuration change.
     */
    interface Listener {
        fun onShown()

        fun onSubmitted(userResult: UserInteractionResult)

        fun onClosed(userResultStatus: Int)
    }

    /**
     * Written from the JavaScript bridge callback, which runs off the main thread, and read on the
     * main thread in onDismiss and onSaveInstanceState. restoreResult sets it in onCreate, so it
     * always holds a value before either is reached.
     */
    @Volatile
    private lateinit var userInteractionResult: UserInteractionResult
    /**
     * Set once in onCreate from the arguments and read by every later callback.
     */
    private lateinit var params: DialogParams
    /**
     * Not saved in instance state; it is set through setListener after construction.
     */
    private var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments are a platform type here, so a dialog created without them throws on this
        // line.
        val arguments: Bundle = arguments
        // Android 13 and up use the typed getParcelable, while older versions read untyped and
        // cast. The trailing !! makes a missing or wrong-typed entry throw.
        params = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(EXTRA_URL, DialogParams::class.java)
        } else {
            arguments.getParcelable<Parcelable>(EXTRA_URL) as? DialogParams
        }!!
        // The cancelable flag drives back-press dismissal here and touch-outside dismissal in
        // onCreateDialog.
        isCancelable = params.cancelable
        // Kept across configuration changes, so the listener still gets the form's outcome.
        retainInstance = true

        // Must follow the params assignment, since the defaults come from params.
        restoreResult(savedInstanceState, params)
    }

    /**
     * A dim amount of 0.6 darkens the activity behind, and window animations are turned off.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val dialogWindow = dialog.window!!
        dialog.setCanceledOnTouchOutside(params.cancelable)
        // A window feature has to be requested before content is set, and the fragment sets its
        // view only after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogWindow.setGravity(Gravity.CENTER)
        dialogWindow.setDimAmount(0.6f)
        dialogWindow.setWindowAnimations(0)
        // The window background is transparent, so only the web page's own drawing shows around
        // the content.
        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A plain full-size container; the web view inside takes the computed size.
        val root = FrameLayout(activity)
        root.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        root.addView(createWebView())
        return root
    }

    override fun onStart() {
        super.onStart()
        listener?.onShown()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // During rotation the retained instance survives and is shown again, so reporting now
        // would end the flow early.
        if (activity?.isChangingConfigurations == true) {
            return
        }
        // Called on every dismiss outside a configuration change, including back press or touch
        // outside, with the last stored result; the close status is SUCCESS after a successful form,
        // else USER_CANCELLED.
        listener?.onSubmitted(userInteractionResult)
        listener?.onClosed((if (userInteractionResult.success) ErrorCode2.SUCCESS else ErrorCode2.USER_CANCELLED).code)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the last bridge result so a recreated dialog reports it on dismiss. The listener
        // is not saved: only a dialog kept across a configuration change still has it.
        outState.putParcelable(EXTRA_RESULT_STATE, userInteractionResult)
    }

    /**
     * Returns this so the call can be chained onto newInstance's result.
     */
    fun setListener(listener: Listener): RegistrationFormWebDialog {
        this.listener = listener
        return this
    }

    /**
     * Large screens get 1.25 times the value, so 24 becomes 30 and 520 becomes 650.
     */
    private fun scaleDp(dp: Int): Float {
        return if (SdkUtils.isLargeScreen()) dp * 1.25f else dp.toFloat()
    }

    private fun createWebView(): SdkWebView {
        val requirementJson = params.requirementJson
        // Sizes come from the activity's root view, so the web view never exceeds it in width.
        val measuredWidth = activity.window.decorView.rootView.measuredWidth
        val measuredHeight = activity.window.decorView.rootView.measuredHeight
        val point = Point(measuredWidth, measuredHeight)

        val webView = SdkWebView(activity)
        webView.layoutParams = ViewGroup.LayoutParams(computeWidth(point), computeHeight(point))
        // Zero is fully transparent, matching the transparent window background.
        webView.setBackgroundColor(0)
        // Appends the network agent's suffix to the default user agent, separated by "; ".
        webView.settings.userAgentString = "${webView.settings.userAgentString}; ${
            NetworkAgent.Provider.get().userAgentSuffix()
        }"

        // Every bridge report replaces the stored result, so the last one before dismissal is what
        // onDismiss delivers.
        JsBridgeRegistry.register(webView, RegistrationFormJsBridge(webView, requirementJson) {
            userInteractionResult = it
        })

        // Closing from the page dismisses the dialog, which triggers onDismiss and the listener.
        webView.setOnCloseListener { dismiss() }
        // Loads the URL newInstance built, query parameters included.
        webView.loadUrl(params.url)
        // Skipped when the fragment has no dialog window.
        dialog?.window?.also {
            SdkUtils.attachWindow(it, webView)
        }
        return webView
    }

    private fun computeWidth(point: Point): Int {
        val scaledDp = scaleDp(
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                520
            } else {
                point.x
            }
        )
        // Landscape example, not a large screen, density 2.0: 520 * 2 + 0.5 rounds to 1040 px,
        // then is capped at the root view width. In portrait the pixel width is scaled as if it
        // were dp, so at density 1 or more the cap gives the full width.
        return min((scaledDp * SdkFacade.getAppContext().resources.displayMetrics.density + 0.5f).toInt(), point.x)
    }

    private fun computeHeight(point: Point): Int {
        val scaledDp = scaleDp(
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                24
            } else {
                60
            }
        )
        // Leaves the margin above and below. Portrait example, density 3.0, not a large screen: 60
        // * 2 * 3 + 0.5 rounds to 360, so a 1920 px root gives 1560 px.
        return (point.y - (scaledDp * 2 * SdkFacade.getAppContext().resources.displayMetrics.density + 0.5f).toInt())
    }

    private fun restoreResult(savedInstanceState: Bundle?, params: DialogParams) {
        val state = when {
            savedInstanceState != null -> {
                val result =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        savedInstanceState.getParcelable(
                            EXTRA_RESULT_STATE,
                            UserInteractionResult::class.java
                        )
                    } else {
                        savedInstanceState.getParcelable<Parcelable>(EXTRA_RESULT_STATE) as? UserInteractionResult
                    }
                // Without a saved result, success starts as closeOnSuccess and closed as
                // closeOnBack, with an empty errMsg.
                result ?: UserInteractionResult(params.closeOnSuccess, params.closeOnBack)
            }
            else -> {
                // On first creation the result starts from the same defaults as a missing saved
                // result.
                UserInteractionResult(params.closeOnSuccess, params.closeOnBack)
            }
        }
        userInteractionResult = state
    }

    /**
     * Carried in the arguments bundle under EXTRA_URL, which lets onCreate rebuild the dialog
     * after recreation.
     */
    private class DialogParams(
        val url: String,
        val cancelable: Boolean,
        val requirementJson: String,
        val closeOnSuccess: Boolean,
        val closeOnBack: Boolean
    ) : Parcelable {
        override fun describeContents() = 0

        /**
         * The field order here must match the read order in createFromParcel.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(url)
            // Booleans travel as 1 or 0 and are read back as not-zero.
            out.writeInt(if (cancelable) 1 else 0)
            out.writeString(requirementJson)
            out.writeInt(if (closeOnSuccess) 1 else 0)
            out.writeInt(if (closeOnBack) 1 else 0)
        }

        companion object {
            /**
             * JvmField exposes CREATOR as a static Java field, which is where Android's Parcelable
             * lookup finds it.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<DialogParams> =
                object : Parcelable.Creator<DialogParams> {
                    override fun createFromParcel(parcel: Parcel): DialogParams {
                        // Both strings are read with !!, so a null url or requirementJson in the
                        // parcel throws.
                        return DialogParams(
                            parcel.readString()!!,
                            parcel.readInt() != 0,
                            parcel.readString()!!,
                            parcel.readInt() != 0,
                            parcel.readInt() != 0
                        )
                    }

                    override fun newArray(size: Int): Array<DialogParams?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }

    /**
     * The page's outcome: success decides the close status in onDismiss, and closed and errMsg
     * travel with it to onSubmitted.
     */
    class UserInteractionResult(
        val success: Boolean = false,
        val closed: Boolean = false,
        val errMsg: String = ""
    ) : Parcelable {
        /**
         * Zero, because the parcel holds no file descriptors.
         */
        override fun describeContents() = 0

        /**
         * The field order here must match the read order in createFromParcel.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(if (success) 1 else 0)
            out.writeInt(if (closed) 1 else 0)
            // errMsg is read back with !!, which the non-null property already guarantees on the
            // writing side.
            out.writeString(errMsg)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<UserInteractionResult> =
                object : Parcelable.Creator<UserInteractionResult> {
                    override fun createFromParcel(parcel: Parcel): UserInteractionResult {
                        return UserInteractionResult(
                            parcel.readInt() != 0,
                            parcel.readInt() != 0,
                            parcel.readString()!!
                        )
                    }

                    override fun newArray(size: Int): Array<UserInteractionResult?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }

    companion object {
        /**
         * With the defaults, closeOnSuccess false and closeOnBack true, the result starts with
         * success false and closed true until the page reports.
         */
        fun newInstance(
            activity: Activity,
            url: String,
            accessToken: String,
            region: String,
            locale: String,
            cancelable: Boolean,
            requirementJson: String,
            closeOnSuccess: Boolean = false,
            closeOnBack: Boolean = true
        ): RegistrationFormWebDialog? {
            // A finishing or destroyed activity cannot host the fragment, so nothing is shown and
            // null is returned.
            if (activity.isFinishing || activity.isDestroyed) {
                return null
            }

            // Any empty string among the four rejects the call with a log line and a null return.
            if (arrayOf(url, accessToken, region, locale).any { it.isEmpty() }) {
                // The access token itself is never written to the log.
                Logger.log("Contains invalid param, url: '$url', accessToken: '${if (accessToken.isEmpty()) "" else "***"}', region: '$region', locale: '$locale'")
                return null
            }

            // Trailing slashes are removed before the query parameters are appended.
            val urlBuilder = url.trimEnd('/').toHttpUrlOrNull()?.newBuilder() ?: run {
                // toHttpUrlOrNull gives null for anything that is not a well-formed http or https
                // URL.
                Logger.log("Invalid url, parse failed: $url")
                return null
            }

            // Appended in this order after any query the URL already has; OkHttp encodes each
            // value.
            arrayOf(
                "access_token" to accessToken,
                "region" to region,
                "app_id" to AccountUtils.getAppId(SdkFacade.getAppContext()).toString(),
                "locale" to locale,
            ).forEach {
                urlBuilder.addQueryParameter(it.first, it.second)
            }

            // Uses the no-arg constructor, as fragments need for recreation; all state goes
            // through the arguments.
            val dialog = RegistrationFormWebDialog()
            dialog.arguments = Bundle().apply {
                putParcelable(
                    EXTRA_URL,
                    DialogParams(
                        urlBuilder.build().toString(),
                        cancelable,
                        requirementJson,
                        closeOnSuccess,
                        closeOnBack
                    )
                )
            }
            // Showing is asynchronous, so the returned dialog may not be attached yet.
            dialog.show(activity.fragmentManager, "UserRegistrationDialog")
            return dialog
        }

        /**
         * Holds the whole DialogParams, not only the URL.
         */
        private const val EXTRA_URL = "extra_url"
        /**
         * Key for the saved UserInteractionResult.
         */
        private const val EXTRA_RESULT_STATE = "extra_result_state"
    }
}
