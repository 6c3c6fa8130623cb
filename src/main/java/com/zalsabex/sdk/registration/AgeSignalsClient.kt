/*
 * Reads the user's age signals and reports them to a plugin callback as an AgeGroup. The client
 * field is chosen once per instance. A preset AgeGroup gives a fake manager primed with that
 * result, and without one the Play age signals manager is used. fetchAgeSignals sends one request.
 * On success it maps the status through mapErrorCode, and on failure it turns the exception into
 * an ErrorCode2 before calling the callback.
 */
package com.zalsabex.sdk.registration

import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManager as AgeSignalsApi
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager

import plugin.PluginResult as AuthResult
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.SdkFacade.PluginCallback
import com.ixtefen.pay.android.ErrorCode2

import age.verification.AgeGroup

class AgeSignalsClient(config: AgeGroup?) {
    /**
     * With a config, the client is built from the given id, minAge and maxAge, with the id passed
     * through mapRawErrorCode first. Without one, it comes from AgeSignalsManagerFactory.create on the app context.
     */
    private val client: AgeSignalsApi = if(null!= config) { FakeAgeSignalsManager().apply { setNextAgeSignalsResult(AgeSignalsResult.builder().setUserStatus(config.id.mapRawErrorCode()).setAgeLower(config.minAge).setAgeUpper(config.maxAge).build()) }}else { AgeSignalsManagerFactory.create(
        SdkFacade.getAppContext()) }

    /**
     * Normalises a returned user status for AgeGroup. 0 to 3 pass through, 5 becomes 0, and null
     * or any other value becomes 4. For example, a status of 5 is reported as 0 and a status of 7
     * as 4.
     */
    private fun Int?.mapErrorCode(): Int {
        return when (this) {
            null -> {
                4
            }

            0 -> {
                0
            }

            1 -> {
                1
            }

            2 -> {
                2
            }

            3 -> {
                3
            }

            5 -> {
                0
            }

            else -> {
                4
            }
        }
    }

    /**
     * Cleans a configured id before it primes the fake manager. 0, 1, 2, 3 and 5 pass through, and
     * anything else becomes 4. An id of 5 survives here and only turns into 0 later, in
     * mapErrorCode, when the result is read back.
     */
    private fun Int.mapRawErrorCode(): Int {
        return when(this) {
            0 -> {
                0
            }

            1 -> {
                1
            }

            2 -> {
                2
            }

            3 -> {
                3
            }

            5 -> {
                5
            }

            else -> {
                4
            }
        }
    }

    fun fetchAgeSignals(callback: PluginCallback<AuthResult>) {
        // Sends a default request with no options, and the result reaches the callback through the
        // success or the failure listener.
        client.checkAgeSignals(AgeSignalsRequest.builder().build()).addOnSuccessListener { ageSignal: AgeSignalsResult ->
            val ageGroup = AgeGroup(ageSignal.userStatus().mapErrorCode(), ageSignal.ageLower(), ageSignal.ageUpper())
            callback.onPluginResult(AuthResult.success(ageGroup))
        }.addOnFailureListener { e: Exception ->
            if(e is AgeSignalsException) {
                // Only age signals error code -3 is reported as NETWORK_EXCEPTION, and every other
                // code as UNSUPPORTED_API.
                if (e.errorCode == -3) {
                    callback.onPluginResult(AuthResult.fromException(ErrorCode2.NETWORK_EXCEPTION, e))
                } else {
                    callback.onPluginResult(AuthResult.fromException(ErrorCode2.UNSUPPORTED_API, e))
                }
            } else {
                //can not get the error code from this exception
                callback.onPluginResult(AuthResult.fromException(ErrorCode2.UNSUPPORTED_API, e))
            }
        }
    }
}
