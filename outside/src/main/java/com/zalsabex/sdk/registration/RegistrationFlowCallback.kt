/*
 * Turns web dialog events into RegistrationCallback calls. A shown event passes straight through.
 * A user interaction clears the dialog reference, then reports an error or a success built from
 * the requirement. A close forwards its code before the reference is reset.
 */
package com.zalsabex.sdk.registration

import com.zalsabex.sdk.registration.model.RegistrationFormResult
import com.ixtefen.pay.android.ErrorCode2
import requirements.LocalRequirement
import results.SdkResult

internal class RegistrationFlowCallback(
    private val requirement: LocalRequirement,
    private val callback: RegistrationCallback,
) : RegistrationFormWebDialog.WebDialogListener {

    @Override
    override fun onDialogShown() = callback.onDialogShown()

    @Override
    override fun onUserInteraction(result: RegistrationFormWebDialog.UserInteractionResult) {
        RegistrationFlow.setDialogRef(null)

        // A non-empty error message always gives an error result, whatever the verification flags
        // say. Only an empty message gives success.
        callback.onResult(
            if (result.errorMessage.isNotEmpty()) {
                SdkResult.error(
                    ErrorCode2.JAVASCRIPT_ERROR,
                    result.errorMessage
                )
            } else {
                SdkResult.success(
                    RegistrationFormResult(
                        requirement,
                        result.isPhoneVerified,
                        result.isEmailVerified,
                        true
                    )
                )
            }
        )
    }

    @Override
    override fun onDialogClosed(i: Int) {
        // The callback hears of the close before the dialog reference is reset.
        callback.onDialogClosed(i)
        RegistrationFlow.resetDialogRef()
    }
}
