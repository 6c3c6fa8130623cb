/*
 * Decides by region whether and how age signals are fetched, and reports one AuthResult to the
 * caller. Regions other than "us" and "br" fail at once. For "br", a server config is loaded
 * first, and only when its isGoogleSwitch is true are signals fetched, the age group synced to id
 * verification and the user's info read. Other supported regions fetch signals alone and get a
 * VerificationPolicy with no provider. Each path goes through requestAgeSignals, which builds its
 * client from the companion's shared config, so setConfig has to run before a check for it to take
 * effect.
 */
package com.zalsabex.sdk.registration

import plugin.PluginResult as AuthResult
import android.os.Build
import com.zalsabex.sdk.SdkFacade.PluginCallback
import com.zalsabex.sdk.exts.await
import com.zalsabex.sdk.exts.isPending
import com.zalsabex.sdk.helper.Logger
import com.zalsabex.sdk.networking.model.LocaleRegion
import com.ixtefen.pay.android.ErrorCode2
import age.verification.AgeGroup
import age.verification.AgeVerificationProvider
import age.verification.VerificationPolicy
import idverification.AgeGroupUpdater
import idverification.IdVerificationClient
import verify.WebVerification
import verify.VerifiedUser
import bolts.Task as TaskF2

class AgeSignalsManager {

    fun checkRegionEligibility(region: String, callback: PluginCallback<AuthResult>) {
        if (!isRegionSupported(region)) {
            callback.onPluginResult(AuthResult.failure(ErrorCode2.UNSUPPORTED_API, "region is not supported"))
        } else if (LocaleRegion.isOneOf(region, "br")) {
            // The config is loaded on a background thread. When isPending() on the finished task
            // is false, its error is reported as GOP_ERROR_SERVER.
            TaskF2.callInBackground { getRegionConfig(region) }.await { task ->
                if (task.isPending()) {
                    val config = task.result as WebVerification?
                    if (config?.isGoogleSwitch == true) {
                        checkAgeSignalsForRegion(region, callback)

                    } else {
                        callback.onPluginResult(AuthResult.failure(ErrorCode2.UNSUPPORTED_API, "google switch is off"))
                    }
                } else {
                    callback.onPluginResult(AuthResult.fromException(ErrorCode2.GOP_ERROR_SERVER, task.error))
                }
            }
        } else {
            // A failed fetch is passed on with the error code and exception that AgeSignalsClient
            // produced.
            requestAgeSignals { result ->
                val finalResult = if (result.isSuccess()) {
                    val ageGroup = result.unwrap() as AgeGroup
                    AuthResult.success(VerificationPolicy(null, ageGroup))

                } else {
                    AuthResult.fromException(result.getErrorCode(), result.getException())
                }

                callback.onPluginResult(finalResult)
            }
        }
    }

    private fun isRegionSupported(region: String): Boolean {
        return LocaleRegion.isOneOf(region, "us", "br")
    }

    private fun getRegionConfig(region: String): WebVerification {
        return IdVerificationClient.getGalviRo(region.uppercase())
    }

    /**
     * 根据地区获取Age Signals，如果获取失败，传递默认的age group
     */
    private fun checkAgeSignalsForRegion(region: String, callback: PluginCallback<AuthResult>) {
        requestAgeSignals { result ->
            val ageGroup = if (result.isSuccess()) {
                result.unwrap() as AgeGroup
            } else {
                // A failed fetch still goes on to the update and user info steps, using id 4, the
                // same value mapErrorCode gives for null or unrecognised statuses.
                AgeGroup(4, null, null)
            }

            //最终结果，传递给调用方的
            TaskF2.callInBackground {
                //同步数据到id verification 
                AgeGroupUpdater.updateAgeGroup(region, ageGroup.minAge, ageGroup.maxAge, ageGroup.id)
            }.continueWithTask({  task ->
                if (task.isPending()) {
                    //再查询用户信息
                    return@continueWithTask TaskF2.forResult(IdVerificationClient.getUserInfo(region))

                } else {
                    // An update failure skips the user info request and carries its error to the
                    // final step, where it is reported as GOP_ERROR_SERVER.
                    return@continueWithTask TaskF2.forError(task.error)
                }
            }, TaskF2.BACKGROUND_EXECUTOR).await { task ->
                val user = task.result as VerifiedUser?
                val authResult = if (task.isPending() && null != user) {
                    AuthResult.success(VerificationPolicy(AgeVerificationProvider(user), ageGroup))

                } else {
                    AuthResult.fromException(ErrorCode2.GOP_ERROR_SERVER, task.error)
                }
                callback.onPluginResult(authResult)
            }
        }
    }

    private fun requestAgeSignals(callback: PluginCallback<AuthResult>) {
        // Below API 23 no request is made, and the callback gets UNSUPPORTED_API straight away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onPluginResult(
                AuthResult.failure(
                    ErrorCode2.UNSUPPORTED_API,
                    "Can not use age signal APIs below Android 6")
            )
            return
        }

        // The companion config is read at call time: non-null gives the fake manager and null the
        // real one. The result is logged and then forwarded unchanged.
        AgeSignalsClient(config).fetchAgeSignals { authResult ->
            if (authResult.isSuccess()) {
                val ageSignal = authResult.unwrap() as AgeGroup?
                Logger.log("Check Google Age Signals success - ${ageSignal?.minAge} ${ageSignal?.maxAge}", false)
            } else {
                val code = authResult.getErrorCode()
                Logger.log("Check Google Age Signals failed - $code ${authResult.getException().localizedMessage}", false)
            }

            callback.onPluginResult(authResult)
        }
    }

    companion object {

        /**
         * Shared by every instance and set through RegistrationFlow.setAgeSignalsConfig. It stays
         * until replaced, including by null.
         */
        private var config: AgeGroup? = null

        fun setConfig(config: AgeGroup?) {
            this.config = config
        }
    }

}
