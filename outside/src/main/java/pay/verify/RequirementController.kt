/*
 * Runs a requirement check: it gets an access token, fetches the game requirement and then the
 * user info in the background, and on the UI thread either reports the outcome at once or shows a
 * RequirementDialog that reports it later. The shared fields dialogRef and cancellationSource mark
 * an active flow; fetchAccessToken rejects a new start while either is set. Both fields are
 * cleared by dismiss, by the completion handler, or by the dialog callback. Every outcome,
 * including refusals and cancellations, reaches the caller's listener as a PayResult.
 */
package pay.verify

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DialogFragment
import com.zalsabex.sdk.PlatformSdk
import com.zalsabex.sdk.PluginManager
import com.ixtefen.pay.android.ErrorCode2
import common.Triple
import dto.RequirementPayload
import dto.RequirementResult
import errors.AuthException
import network.ApiRequest
import plugin.PayResult
import requirement.GalviRoApi
import requirement.model.GameRequirementDto
import requirementdata.GameRequirementResponse
import requirementdata.UserRequirement
import bolts.CancellationTokenSource
import bolts.Task
import util.DefaultRegion
import util.NetworkUtils
import java.lang.ref.WeakReference

@SuppressLint("StaticFieldLeak")
object RequirementController {

    /**
     * Holds the shown dialog weakly. A non-null referent means a dialog flow is active, and
     * dismiss uses it to close that dialog.
     */
    private var dialogRef: WeakReference<DialogFragment?>? = null
    /**
     * Set while the background fetches run; cancelling it stops every task chained with its token.
     */
    private var cancellationSource: CancellationTokenSource? = null

    /** Returns the current access token, or a cancelled task while a requirement flow is already active. */
    private fun fetchAccessToken(): Task<String> {
        // A second start while a flow is active gets a cancelled task, not an error.
        if (dialogRef?.get() != null) return Task.cancelled()
        if (cancellationSource != null) return Task.cancelled()
        if (!NetworkUtils.isNetworkAvailable()) {
            return Task.forError(AuthException(ErrorCode2.NETWORK_CONNECTION_EXCEPTION))
        }
        val token = PlatformSdk.getInstance()?.accessToken?.token
        if (token.isNullOrEmpty()) {
            return Task.forError(AuthException(ErrorCode2.GOP_ERROR_TOKEN))
        }
        return Task.forResult(token)
    }

    /** Dismisses any in-progress or displayed requirement flow. */
    @JvmStatic
    fun dismiss() {
        // The apply block runs only if the dialog is still referenced, so dialogRef is cleared
        // only in that case; the inner dismiss is DialogFragment.dismiss.
        dialogRef?.get()?.apply {
            dismiss()
            dialogRef = null
        }
        // The completion handler in startRequirementFlow has no token, so it still runs and
        // reports the cancelled task to the listener.
        cancellationSource?.cancel()
        cancellationSource = null
    }

    /** Chains: game requirement → user requirement → combined result. */
    private fun buildRequirementFlow(
        region: String,
        token: String,
        cts: CancellationTokenSource
    ): Task<Triple<GameRequirementResponse, UserRequirement, String>> {
        // Passing cts.token means a cancellation that arrives between the two fetches skips the
        // user fetch and ends the chain cancelled.
        return loadGameRequirement(region, cts)
            .onSuccessTask({ task ->
                val response = task.result!!
                loadUserRequirement(region, token, response, cts)
            }, cts.token)
    }

    private fun loadGameRequirement(
        region: String,
        cts: CancellationTokenSource
    ): Task<GameRequirementResponse> {
        return Task.callInBackground({
            GalviRoApi.fetchGalviRo(region)
        }, cts.token).onSuccessTask({ task ->
            val resp = task.result!!
            // A game that needs no check still fails the chain, with UNSUPPORTED_API. An empty
            // webUrl is rejected because it is what the dialog would load.
            if (!resp.isRequired) {
                Task.forError(AuthException(ErrorCode2.UNSUPPORTED_API, "Not required"))
            } else if (resp.webUrl.isEmpty()) {
                Task.forError(AuthException(ErrorCode2.GOP_ERROR_SERVER, "web url is empty"))
            } else {
                Task.forResult(resp)
            }
        }, cts.token)
    }

    private fun loadUserRequirement(
        region: String,
        token: String,
        response: GameRequirementResponse,
        cts: CancellationTokenSource
    ): Task<Triple<GameRequirementResponse, UserRequirement, String>> {
        return Task.callInBackground({
            GalviRoApi.fetchUserInfo(region, token)
        }, cts.token).onSuccess({ userTask ->
            val user = userTask.result!!
            // The token travels with the results so the UI step can give the dialog the same token
            // that was used for the fetch.
            Triple(response, user, token)
        })
    }

    /** Entry point: fetches token, builds the requirement flow, and shows the dialog when required. */
    @JvmStatic
    fun startRequirementFlow(
        activity: Activity,
        region: String?,
        locale: String?,
        listener: PluginManager.SdkCallback<PayResult<RequirementResult>>
    ) {
        // A null or empty region falls back to the device country, then is uppercased, so "us"
        // becomes "US". The locale keeps its case.
        val resolvedRegion = region.let { if (it.isNullOrEmpty()) DefaultRegion.getCountry() else it }.uppercase()
        val resolvedLocale = locale.let { if (it.isNullOrEmpty()) DefaultRegion.getDefaultLocale().toString() else it }

        // Lets the completion handler clear the shared source only if no later flow has replaced
        // it.
        var flowSource: CancellationTokenSource? = null
        fetchAccessToken()
            .onSuccessTask({
                // Created only after a token is obtained; from this point the guard in
                // fetchAccessToken treats the flow as active.
                val cts = CancellationTokenSource()
                cancellationSource = cts
                flowSource = cts
                buildRequirementFlow(resolvedRegion, it.result!!, cts)
            })
            .continueWith({ task ->
                if (cancellationSource === flowSource) cancellationSource = null
                // A AuthException keeps its code and details; any other error becomes
                // UNKNOWN_ERROR with its message.
                if (task.isCancelled || task.isFaulted) {
                    // For a cancelled task, such as a busy guard or dismiss, the error is null in
                    // bolts, so the listener gets UNKNOWN_ERROR with an empty message.
                    val err = task.error
                    val payResult = if (err is AuthException)
                        PayResult.errorWithDetails(err.errorCode, err.message ?: "", err.details)
                    else
                        PayResult.error(ErrorCode2.UNKNOWN_ERROR, err?.message ?: "")
                    // Listener callbacks are posted to Task.UI_THREAD_EXECUTOR.
                    Task.UI_THREAD_EXECUTOR.execute { listener.onPluginResult(payResult) }
                    return@continueWith
                }

                val (gameRequirement, userRequirement, accessToken) = task.result!!
                val isNewUser = userRequirement.isNewUser
                val isLinked = userRequirement.isLinked

                // If the user is new or already linked, no dialog is shown and the flags are
                // reported directly.
                if (isNewUser || isLinked) {
                    Task.UI_THREAD_EXECUTOR.execute {
                        listener.onPluginResult(
                            PayResult.success(
                                RequirementResult(gameRequirement, isNewUser, isLinked)
                            )
                        )
                    }
                } else {
                    // The game and user data go to the dialog serialized as JSON.
                    val dataString = ApiRequest.toJson(
                        RequirementPayload(GameRequirementDto(gameRequirement), userRequirement)
                    )
                    val dialog = RequirementDialog.create(
                        activity, gameRequirement.webUrl, accessToken,
                        resolvedRegion, resolvedLocale, gameRequirement.isFullscreen,
                        dataString, isNewUser, isLinked
                    )
                    // This handler already runs on the UI executor, so calling the listener
                    // directly here is on the UI thread.
                    if (dialog == null) {
                        listener.onPluginResult(PayResult.error(ErrorCode2.UNKNOWN_ERROR, "dialog could not be created"))
                        return@continueWith
                    }
                    // The callback clears dialogRef so a new flow can start. A non-empty
                    // errorMessage becomes JAVASCRIPT_ERROR; otherwise success carries the
                    // dialog's success and closed flags.
                    dialog.listener = object : RequirementEventListener {
                        override fun onUserResult(result: RequirementDialog.UserResult) {
                            dialogRef = null
                            listener.onPluginResult(
                                if (result.errorMessage.isNotEmpty()) {
                                    PayResult.error(ErrorCode2.JAVASCRIPT_ERROR, result.errorMessage)
                                } else {
                                    PayResult.success(
                                        RequirementResult(gameRequirement, result.success, result.closed)
                                    )
                                }
                            )
                        }
                    }
                    // Stored after the listener is attached; dismiss and the busy guard both read
                    // it.
                    dialogRef = WeakReference(dialog)
                }
            }, Task.UI_THREAD_EXECUTOR)
    }
}
