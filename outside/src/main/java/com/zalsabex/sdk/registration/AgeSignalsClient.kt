package com.zalsabex.sdk.registration

import L4.a_2
import L4.b_2
import L4.c_2
import L4.d_2
import L4.e_2

import results.AuthResult
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.SdkFacade.PluginCallback
import com.ixtefen.pay.android.ErrorCode2

import age.verification.AgeGroup

class AgeSignalsClient(config: AgeGroup?) {
    /**
     * With a config, the client is built from the given id, minAge and maxAge, with the id passed
     * through mapRawErrorCode first. Without one, it comes from c_2.a on the app context.
     */
    private val client: b_2 = if(null!= config) { N4.a_2().apply { c(e_2.c().f(config.id.mapRawErrorCode()).b(config.minAge).c(config.maxAge).a()) }}else { c_2.a(
        SdkFacade.getAppContext()) }

    /**
     * This normalises the reported id: 0 to 3 pass through, 5 becomes 0, and null or any other
     * value becomes 4.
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
     * This works like mapErrorCode but keeps 5 as 5, e.g. 7 becomes 4 and 5 stays 5.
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

    fun fetchAgeSignals(callback: PluginCallback) {
        client.a(d_2.a().a()).addOnSuccessListener { ageSignal: e_2 ->
            val ageGroup = AgeGroup(ageSignal.f().mapErrorCode(), ageSignal.a(), ageSignal.b())
            callback.onPluginResult(AuthResult.success(ageGroup))
        }.addOnFailureListener { e: Exception ->
            if(e is a_2) {
                // Code -3 is reported as NETWORK_EXCEPTION. Every other failure, including
                // exceptions that carry no code, is reported as UNSUPPORTED_API.
                if (e.c() == -3) {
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
