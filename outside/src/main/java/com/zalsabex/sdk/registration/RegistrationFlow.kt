package com.zalsabex.sdk.registration

import results.AuthResult
import exceptions.AuthException
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DialogFragment
import android.webkit.CookieManager
import b1.f_2
import b1.i_2
import b7.t_2
import com.zalsabex.sdk.SdkFacade.PluginCallback
import com.zalsabex.sdk.Session
import com.zalsabex.sdk.helper.AccountUtils
import com.zalsabex.sdk.helper.AsyncHelper
import com.zalsabex.sdk.helper.LocaleUtils
import com.zalsabex.sdk.networking.NetworkRequest
import com.zalsabex.sdk.registration.model.RegistrationFormResult
import com.ixtefen.pay.android.ErrorCode2
import age.verification.AgeGroup
import age.verification.AgeVerificationProvider
import age.verification.GameRequirement
import age.verification.VerificationRequirements
import idverification.IdVerificationClient
import verify.VerifiedUser
import verify.WebVerification
import java.lang.ref.WeakReference

/**
 * This object keeps flow state between calls. The dialog is held only through a WeakReference, so
 * holding it never keeps a destroyed activity's dialog alive.
 */
@SuppressLint("StaticFieldLeak")
object RegistrationFlow {
    private var dialogRef: WeakReference<DialogFragment>? = null
    /**
     * This is set while requirements are being fetched. Until handleRequirements or dismissDialog
     * clears it, getAccessTokenTask refuses to start another flow.
     */
    private var cancellationSource: f_2? = null
    /**
     * When true, the form opens only if CookieManager.getInstance() does not throw. If it throws,
     * the callback gets CANNOT_START_ACTIVITY with WEBVIEW_DISABLED.
     */
    private var webViewCookieCheck: Boolean = false

    @JvmStatic
    fun setWebViewCookieCheck(webViewCookieCheck: Boolean) {
        this.webViewCookieCheck = webViewCookieCheck
    }



    /**
     * This guards against overlapping flows, returning early while a dialog is still referenced or
     * a fetch is pending. It fails with a network error when offline, and with GOP_ERROR_TOKEN
     * when the session token is null or empty.
     */
    private fun getAccessTokenTask() : i_2 {
        if(null != dialogRef?.get()) {
            return i_2.h()
        }
        if(null != cancellationSource) {
            return i_2.h()
        }
        if(!AccountUtils.isNetworkConnected()) {
            return  i_2.s(AuthException(ErrorCode2.NETWORK_CONNECTION_EXCEPTION))
        }

        val token = Session.current()?.accessToken?.value
        if(null == token || token.isEmpty()) {
            return i_2.s(AuthException(ErrorCode2.GOP_ERROR_TOKEN))
        }else {
            return i_2.t(token)
        }
    }

    /**
     * This ends in UNSUPPORTED_API when verification is not required. It ends in GOP_ERROR_SERVER
     * when the web URL is empty, because the form has nothing to load.
     */
    private fun fetchGameRequirements(locale: String, cancellationRequest: f_2) : i_2 {
        val cancellationToken = cancellationRequest.c()
        val taskNext = i_2.g({
            IdVerificationClient.getGalviRo(locale)
        }, cancellationToken)

        return taskNext.D({ taskPrevious ->
            val result = taskPrevious.v() as WebVerification
            if(!result.isRequired) {
                return@D i_2.s(
                    AuthException(
                        ErrorCode2.UNSUPPORTED_API,
                        "Not required"
                    )
                )
            }
            val uiConfig = result
            if (uiConfig.webUrl.isEmpty()) {
                return@D i_2.s(AuthException(ErrorCode2.GOP_ERROR_SERVER, "web url is empty"))
            }
            i_2.t(uiConfig)
        }, cancellationToken)
    }

    /**
     * Game requirements are fetched first, then user info. The two results and the token are
     * packed into one t_2, which handleRequirements reads back as a(), b() and c().
     */
    private fun fetchRequirementsAndToken(locale: String, token: String, cancellationSource: f_2) : i_2 {
        val cancellationToken = cancellationSource.c()
        return fetchGameRequirements(locale, cancellationSource).D({ t ->
             fetchUserRequirements(locale, cancellationSource)
                .A { result -> t_2(t.v()!!, result.v()!!, token) } }, cancellationToken)
    }

    private fun fetchUserRequirements(locale: String, cancellationSource: f_2)  : i_2{
        val cancellationToken = cancellationSource.c()
        val taskNext =  i_2.g({
            IdVerificationClient.getUserInfo(locale)
        }, cancellationToken)
        return taskNext;
    }

    @JvmStatic
    fun startRegistrationFlow(foregroundActivity: Activity, locale: String?, languageTag: String?, forceDialog: Boolean, callback: RegistrationCallback) {
        // An empty or null locale falls back to the device region, which is then uppercased, e.g.
        // "br" becomes "BR".
        val country = (locale?.takeIf { it.isNotEmpty() }) ?: LocaleUtils.getRegion()
        val region = country.uppercase()
        val lang = (languageTag?.takeIf { it.isNotEmpty() }) ?: LocaleUtils.getLocale().toString()
        val cancellationSource = f_2();

        //get access  token, then fetch requirements
        getAccessTokenTask().C { t ->
            beginFetch(cancellationSource, region, t)
        }.l({ t ->
            handleRequirements(cancellationSource, forceDialog, foregroundActivity, region, lang, callback, locale, t)
        }, i_2.k)

    }

    private fun beginFetch(cancellationSource: f_2, locale: String, t: i_2): i_2 {
        // This is recorded so that dismissDialog can cancel the fetch and a second start is
        // refused while it runs.
        this.cancellationSource = cancellationSource
        return fetchRequirementsAndToken(locale, t.v() as String, cancellationSource)
    }

    private fun handleRequirements(
        cancellationSource: f_2,
        forceDialog: Boolean,
        foregroundActivity: Activity,
        locale: String,
        lang: String,
        callback: RegistrationCallback,
        country: String?,
        t: i_2
    ) {
        // A flow cancelled through dismissDialog reports nothing to the callback.
        if (cancellationSource.d()) {
            return
        }
        // This is cleared before any outcome is reported, so a later start is allowed again.
        this.cancellationSource = null

        if (!t.x() && t.z()) {
            // An AuthException keeps its code, message and detail. Any other error is reported as
            // GOP_ERROR_SERVER with its message.
            val result = if (t.u() is AuthException) {
                val authException = t.u() as AuthException
                AuthResult.failureWithDetail(authException.getErrorCode(), authException.message ?: "", authException.getDetail())
            } else {
                AuthResult.failure(ErrorCode2.GOP_ERROR_SERVER, t.u()?.message ?: "")
            }
            i_2.k.execute {
               notifyResult(callback, result)
            }
            return
        }

        val requirements = t.v() as t_2
        val uiConfig = requirements.a() as WebVerification
        val userInfo = requirements.b() as VerifiedUser
        val token = requirements.c() as String

        //ui ready, if required to skip, just return requirements
        val skippable = userInfo.isSkipped
        val identificationCompleted = userInfo.isIdentified

        // The form is skipped when the user is already identified, or when it is skippable and the
        // caller did not force it. The requirements are then returned with the shown flag false.
        if (identificationCompleted || (!forceDialog && skippable)) {
            i_2.k.execute {
                notifyRequirementsMet(callback, uiConfig, skippable, identificationCompleted, userInfo)
            }

        } else {
            //show registration dialog
            var dialogFragment: DialogFragment? = null

            // The requirements, including the prefilled mobile number, are serialized to JSON for
            // the web form.
            val gameRequirementResponse = VerificationRequirements(GameRequirement(uiConfig), userInfo, userInfo.prefillMobile);
            val verifyMetadata = NetworkRequest.gson.toJson(gameRequirementResponse)

            if(webViewCookieCheck) {
                try {
                    CookieManager.getInstance()
                } catch (e: Exception) {
                    i_2.k.execute {
                        notifyWebViewDisabled(callback)
                    }

                    return
                }
            }

            val dialog = RegistrationFormWebDialog.newInstance(
                foregroundActivity,
                uiConfig.webUrl,
                token,
                locale,
                lang,
                uiConfig.isSkippable,
                verifyMetadata)
            // The listener receives the caller's raw locale argument rather than the uppercased
            // region, and checkUserRequirements resolves it again.
            dialog?.setListener(RegistrationDialogListener(callback, foregroundActivity, country, uiConfig)
            )
                
            dialogFragment = dialog
            // This is stored so dismissDialog can close the dialog and getAccessTokenTask refuses
            // a new flow while it exists.
            this@RegistrationFlow.dialogRef = WeakReference(dialogFragment)
        }
    }

    private fun notifyResult(callback: RegistrationCallback, result: AuthResult) {
        callback.onResult(result)

    }

    private fun notifyRequirementsMet(callback: RegistrationCallback, uiConfig: WebVerification, skippable: Boolean, identificationCompleted: Boolean, userInfo: VerifiedUser) {
        val formResult =
            RegistrationFormResult(uiConfig, skippable, identificationCompleted, false, AgeVerificationProvider(userInfo))
         callback.onResult(AuthResult.success(formResult))

    }

    private fun notifyWebViewDisabled(callback: RegistrationCallback) {
        val authResult = AuthResult.failure(ErrorCode2.CANNOT_START_ACTIVITY, "WEBVIEW_DISABLED")
        callback.onResult(authResult)
    }


    private class RegistrationDialogListener(
        private val callback: RegistrationCallback,
        private val activity: Activity,
        private val countryCode: String?,
        private val gameRequirementResponse: WebVerification
    ) : RegistrationFormWebDialog.Listener {

        override fun onShown() {
            callback.onDialogShown()
        }

        override fun onSubmitted(userResult: RegistrationFormWebDialog.UserInteractionResult) {
            // This is cleared on submit, so a new flow may start even before onClosed arrives.
            dialogRef = null
            val jsErrorDescription = userResult.getJavascriptError()
            // A JavaScript error from the page ends the flow without querying the user again.
            if (jsErrorDescription.isNotEmpty()) {
                callback.onResult(AuthResult.failure(ErrorCode2.JAVASCRIPT_ERROR, userResult.getJavascriptError()))
                return
            }

            // User info is queried again after submission, and the result is reported with the
            // shown flag true.
            checkUserRequirements(activity, countryCode) { userResult1 ->

                val result = if (userResult1.isSuccess()) {
                    val skipped = userResult.isGameRequired
                    val identificationCompleted = userResult.isUserRequired

                    val userInfo = userResult1.unwrap() as AgeVerificationProvider
                    val uiConfig = gameRequirementResponse

                    AuthResult.success(RegistrationFormResult(uiConfig, skipped, identificationCompleted, true, userInfo))
                } else {
                    AuthResult.fromException(userResult1.getErrorCode(), userResult1.getError())
                }
                callback.onResult(result)
            }


        }

        override fun onClosed(userResultStatus: Int) {
            callback.onDialogClosed(userResultStatus)
            clearDialog()
        }
    }

    private fun clearDialog() {
        dialogRef = null
    }

    @JvmStatic
    fun checkUserRequirements(activity: Activity, locale: String?, pluginCallback: PluginCallback) {
        AsyncHelper.runAsync(activity , pluginCallback) {
            var country = (locale?.takeIf { it.isNotEmpty() }) ?: LocaleUtils.getRegion()
            country = country.uppercase()
            val provider = IdVerificationClient.getUserInfo(country)
            AgeVerificationProvider(provider)
        }
    }

    @JvmStatic
    fun setAgeSignalsConfig(config: AgeGroup?) {
        AgeSignalsManager.setConfig(config)
    }

    @JvmStatic
    fun checkAgeSignals(locale: String?, pluginCallback: PluginCallback) {
        val country = (locale?.takeIf { it.isNotEmpty() }) ?: LocaleUtils.getRegion()
        AgeSignalsManager().checkRegionEligibility(country, pluginCallback)
    }

    @JvmStatic
    fun dismissDialog() {
        // dismissAllowingStateLoss lets the dialog close even after the activity has saved its
        // state.
        dialogRef?.get()?.let {
            dialog -> dialog.dismissAllowingStateLoss()
            dialogRef = null
        }

        // This cancels a fetch that is still running; handleRequirements then sees the
        // cancellation and stays silent.
        cancellationSource?.a()
        cancellationSource =  null
    }
}
