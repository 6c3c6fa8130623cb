/*
 * Runs the age verification registration flow as a singleton with process-wide state: a weak
 * reference to the open dialog, the cancellation source of the running fetch, and the WebView
 * cookie check flag. startRegistrationFlow checks the access token, stores the cancellation
 * source, and fetches game requirements and then user info. On the UI thread it then reports an
 * error, reports that the requirements are met, or opens RegistrationFormWebDialog. The dialog
 * listener and dismissDialog clear the stored state so that a later start is not refused. Thin
 * entry points for user info and age signals checks are also exposed.
 */
package com.zalsabex.sdk.registration

import plugin.PluginResult as AuthResult
import errors.AuthException
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DialogFragment
import android.webkit.CookieManager
import bolts.CancellationTokenSource
import bolts.Task
import kotlin.Triple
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

@SuppressLint("StaticFieldLeak")
object RegistrationFlow {
    /**
     * A live dialog held here makes getAccessTokenTask refuse new starts.
     */
    private var dialogRef: WeakReference<DialogFragment>? = null
    /**
     * Set only after the token check passes, and cleared when that flow's results arrive or by
     * dismissDialog. While it is set, new starts are refused.
     */
    private var cancellationSource: CancellationTokenSource? = null
    /**
     * When true, handleRequirements checks CookieManager before it opens the dialog.
     */
    private var webViewCookieCheck: Boolean = false

    @JvmStatic
    fun setWebViewCookieCheck(webViewCookieCheck: Boolean) {
        this.webViewCookieCheck = webViewCookieCheck
    }



    /**
     * Checks run in this order. An open dialog or a pending fetch gives a cancelled task, no
     * network gives NETWORK_CONNECTION_EXCEPTION, and a null or empty session token gives
     * GOP_ERROR_TOKEN. Only if all pass is the token returned.
     */
    private fun getAccessTokenTask() : Task<String> {
        if(null != dialogRef?.get()) {
            return Task.cancelled()
        }
        if(null != cancellationSource) {
            return Task.cancelled()
        }
        if(!AccountUtils.isNetworkAvailable(com.zalsabex.sdk.SdkFacade.getAppContext())) {
            return  Task.forError(AuthException(ErrorCode2.NETWORK_CONNECTION_EXCEPTION))
        }

        val token = Session.getActiveSession()?.accessToken?.token
        if(null == token || token.isEmpty()) {
            return Task.forError(AuthException(ErrorCode2.GOP_ERROR_TOKEN))
        }else {
            return Task.forResult(token)
        }
    }

    private fun fetchGameRequirements(locale: String, cancellationRequest: CancellationTokenSource) : Task<WebVerification> {
        val cancellationToken = cancellationRequest.token
        // Runs on a background thread under the flow's cancellation token, as does the validation
        // step below.
        val taskNext = Task.callInBackground({
            IdVerificationClient.getGalviRo(locale)
        }, cancellationToken)

        return taskNext.onSuccessTask({ taskPrevious ->
            val result = taskPrevious.result as WebVerification
            // A config the server marks as not required ends the flow as an UNSUPPORTED_API
            // failure, and an empty webUrl ends it as GOP_ERROR_SERVER. A config that gets through
            // therefore always has a non-empty webUrl.
            if(!result.isRequired) {
                return@onSuccessTask Task.forError(
                    AuthException(
                        ErrorCode2.UNSUPPORTED_API,
                        "Not required"
                    )
                )
            }
            val uiConfig = result
            if (uiConfig.webUrl.isEmpty()) {
                return@onSuccessTask Task.forError(AuthException(ErrorCode2.GOP_ERROR_SERVER, "web url is empty"))
            }
            Task.forResult(uiConfig)
        }, cancellationToken)
    }

    /**
     * Game requirements are fetched first, then user info. The two results and the token are
     * packed into one Triple, which handleRequirements reads back as first, second and third.
     */
    private fun fetchRequirementsAndToken(locale: String, token: String, cancellationSource: CancellationTokenSource) : Task<Triple<WebVerification, VerifiedUser, String>> {
        val cancellationToken = cancellationSource.token
        // User info is requested only after game requirements succeed, and a failure in either
        // step faults the combined task.
        return fetchGameRequirements(locale, cancellationSource).onSuccessTask({ t ->
             fetchUserRequirements(locale, cancellationSource)
                .onSuccess { result -> Triple(t.result!!, result.result!!, token) } }, cancellationToken)
    }

    private fun fetchUserRequirements(locale: String, cancellationSource: CancellationTokenSource)  : Task<VerifiedUser>{
        val cancellationToken = cancellationSource.token
        val taskNext =  Task.callInBackground({
            IdVerificationClient.getUserInfo(locale)
        }, cancellationToken)
        return taskNext;
    }

    @JvmStatic
    fun startRegistrationFlow(foregroundActivity: Activity, locale: String?, languageTag: String?, forceDialog: Boolean, callback: RegistrationCallback) {
        // A null or empty locale falls back to the default region, and the result is uppercased
        // for requests. The original locale is kept as country for the dialog listener.
        val country = (locale?.takeIf { it.isNotEmpty() }) ?: LocaleUtils.getDefaultRegion()
        val region = country.uppercase()
        val lang = (languageTag?.takeIf { it.isNotEmpty() }) ?: LocaleUtils.getDefaultLocale().toString()
        // A fresh source is made for each call, and it becomes the stored one only if the token
        // check succeeds.
        val cancellationSource = CancellationTokenSource();

        //get access  token, then fetch requirements
        getAccessTokenTask().onSuccessTask { t ->
            beginFetch(cancellationSource, region, t)
        }.continueWith({ t ->
            handleRequirements(cancellationSource, forceDialog, foregroundActivity, region, lang, callback, locale, t)
        }, Task.UI_THREAD_EXECUTOR)

    }

    private fun beginFetch(cancellationSource: CancellationTokenSource, locale: String, t: Task<String>): Task<Triple<WebVerification, VerifiedUser, String>> {
        // Storing the source here marks the fetch as in progress before any network call is made.
        this.cancellationSource = cancellationSource
        return fetchRequirementsAndToken(locale, t.result as String, cancellationSource)
    }

    private fun handleRequirements(
        cancellationSource: CancellationTokenSource,
        forceDialog: Boolean,
        foregroundActivity: Activity,
        locale: String,
        lang: String,
        callback: RegistrationCallback,
        country: String?,
        t: Task<Triple<WebVerification, VerifiedUser, String>>
    ) {
        // dismissDialog cancelled this flow, so no callback is made.
        if (cancellationSource.isCancellationRequested) {
            return
        }
        // Compared by identity so that a source belonging to a newer flow is not cleared.
        if (this.cancellationSource === cancellationSource) {
            this.cancellationSource = null
        }
        // A start refused because another flow is running reports nothing.
        if (t.isCancelled) {
            return
        }

        if (t.isFaulted) {
            // An AuthException keeps its code, message and details, which covers the "Not
            // required" and empty web url cases. Any other error becomes GOP_ERROR_SERVER.
            val result = if (t.error is AuthException) {
                val authException = t.error as AuthException
                AuthResult.failureWithDetail(authException.getErrorCode(), authException.message ?: "", authException.getDetails())
            } else {
                AuthResult.failure(ErrorCode2.GOP_ERROR_SERVER, t.error?.message ?: "")
            }
            Task.UI_THREAD_EXECUTOR.execute {
               notifyResult(callback, result)
            }
            return
        }

        val requirements = t.result as Triple<*, *, *>
        val uiConfig = requirements.first as WebVerification
        val userInfo = requirements.second as VerifiedUser
        val token = requirements.third as String

        //ui ready, if required to skip, just return requirements
        val skippable = userInfo.isSkipped
        val identificationCompleted = userInfo.isIdentified

        // Take isIdentified false and isSkipped true. With forceDialog false, the requirements are
        // reported as met with skippable true and no dialog is shown. With forceDialog true, the
        // dialog is shown. isIdentified true always skips the dialog.
        if (identificationCompleted || (!forceDialog && skippable)) {
            Task.UI_THREAD_EXECUTOR.execute {
                notifyRequirementsMet(callback, uiConfig, skippable, identificationCompleted, userInfo)
            }

        } else {
            //show registration dialog
            var dialogFragment: DialogFragment? = null

            // The game requirement, user info and prefill mobile are serialised to JSON and handed
            // to the dialog as its metadata.
            val gameRequirementResponse = VerificationRequirements(GameRequirement(uiConfig), userInfo, userInfo.prefillMobile);
            val verifyMetadata = NetworkRequest.gson.toJson(gameRequirementResponse)

            if(webViewCookieCheck) {
                // If getting the CookieManager throws, the caller gets CANNOT_START_ACTIVITY with
                // WEBVIEW_DISABLED and no dialog is created.
                try {
                    CookieManager.getInstance()
                } catch (e: Exception) {
                    Task.UI_THREAD_EXECUTOR.execute {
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
            // newInstance may return null. Then no listener is set and dialogRef wraps null, which
            // getAccessTokenTask does not count as an open dialog.
            dialog?.setListener(RegistrationDialogListener(callback, foregroundActivity, country, uiConfig)
            )
                
            dialogFragment = dialog
            this@RegistrationFlow.dialogRef = WeakReference(dialogFragment)
        }
    }

    private fun notifyResult(callback: RegistrationCallback, result: AuthResult) {
        callback.onResult(result)

    }

    private fun notifyRequirementsMet(callback: RegistrationCallback, uiConfig: WebVerification, skippable: Boolean, identificationCompleted: Boolean, userInfo: VerifiedUser) {
        // The fourth argument is false here and true in onSubmitted, which tells results reported
        // without the dialog apart from those reported after it.
        val formResult =
            RegistrationFormResult(uiConfig, skippable, identificationCompleted, false, AgeVerificationProvider(userInfo))
         callback.onResult(AuthResult.success(formResult))

    }

    private fun notifyWebViewDisabled(callback: RegistrationCallback) {
        val authResult = AuthResult.failure(ErrorCode2.CANNOT_START_ACTIVITY, "WEBVIEW_DISABLED")
        callback.onResult(authResult)
    }


    /**
     * Routes dialog events to the caller. It keeps the original, possibly null, country code so
     * the re-check in onSubmitted applies the same default-region fallback.
     */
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
            // Cleared first so a new flow can start even when the JavaScript error path returns
            // early.
            dialogRef = null
            val jsErrorDescription = userResult.errMsg
            if (jsErrorDescription.isNotEmpty()) {
                callback.onResult(AuthResult.failure(ErrorCode2.JAVASCRIPT_ERROR, userResult.errMsg))
                return
            }

            // User info is fetched again after submission. The dialog's closed and success values
            // become skipped and identificationCompleted.
            checkUserRequirements(activity, countryCode) { userResult1 ->

                val result = if (userResult1.isSuccess()) {
                    val skipped = userResult.closed
                    val identificationCompleted = userResult.success

                    val userInfo = userResult1.unwrap() as AgeVerificationProvider
                    val uiConfig = gameRequirementResponse

                    AuthResult.success(RegistrationFormResult(uiConfig, skipped, identificationCompleted, true, userInfo))
                } else {
                    AuthResult.fromException(userResult1.getErrorCode(), userResult1.getException())
                }
                callback.onResult(result)
            }


        }

        override fun onClosed(userResultStatus: Int) {
            callback.onDialogClosed(userResultStatus)
            // The caller is notified before the reference is cleared.
            clearDialog()
        }
    }

    private fun clearDialog() {
        dialogRef = null
    }

    @JvmStatic
    fun checkUserRequirements(activity: Activity, locale: String?, pluginCallback: PluginCallback<AuthResult>) {
        // The lookup runs through AsyncHelper with the activity, and its result or error goes to
        // pluginCallback.
        AsyncHelper.runAsync(activity , pluginCallback) {
            var country = (locale?.takeIf { it.isNotEmpty() }) ?: LocaleUtils.getDefaultRegion()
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
    fun checkAgeSignals(locale: String?, pluginCallback: PluginCallback<AuthResult>) {
        // Unlike the other entry points, the region is not uppercased here. getRegionConfig
        // uppercases it only for the config lookup.
        val country = (locale?.takeIf { it.isNotEmpty() }) ?: LocaleUtils.getDefaultRegion()
        AgeSignalsManager().checkRegionEligibility(country, pluginCallback)
    }

    @JvmStatic
    fun dismissDialog() {
        // Dismisses the dialog with state loss allowed, then cancels any pending fetch so that its
        // handleRequirements returns without a callback. Both fields are cleared so a new start is
        // accepted.
        dialogRef?.get()?.let {
            dialog -> dialog.dismissAllowingStateLoss()
            dialogRef = null
        }

        cancellationSource?.cancel()
        cancellationSource =  null
    }
}
