package requirement

import requirementdata.GameRequirementResponse
import requirementdata.UserRequirement
import com.zalsabex.sdk.PlatformSdk
import com.zalsabex.sdk.SdkConfig
import com.ixtefen.pay.android.PayErrorCode
import com.google.gson.reflect.TypeToken
import appinfo.AppIdReader
import network.ApiRequest
import network.ApiResponse
import network.ErrorMapper
import network.HttpRequester
import exceptions.PaymentException
import java.lang.reflect.Type

object GalviRoApi {

    /**
     * Upper-cases the region, so "id" is sent as "ID". Throws PaymentException on an empty body, a
     * non-zero code, or missing data.
     */
    fun fetchUserInfo(region: String, accessToken: String): UserRequirement {
        // Kotlin's uppercase() ignores the device locale, so a Turkish locale cannot change how
        // "i" is mapped.
        val regionCode = region.uppercase()
        val params = mapOf(
            "app_id" to AppIdReader.readAppId(PlatformSdk.appContext).toString(),
            "region" to regionCode,
            "access_token" to accessToken
        )


        val url = SdkConfig.connectHost + "/api/v1/game/local-requirement/user-info"
        val response = HttpRequester.getInstance().fetchJson(
            url,
            params,
            true
        )

        // A null or empty body counts as a network failure, never as empty data.
        if (response.isNullOrEmpty()) {
            throw PaymentException(PayErrorCode.NETWORK_EXCEPTION)
        }

        // A parameterized TypeToken keeps the UserRequirement type argument, which erasure would
        // otherwise drop, so data is not parsed as a plain map.
        val type: Type = TypeToken.getParameterized(ApiResponse::class.java, UserRequirement::class.java).type
        val apiResponse = ApiRequest.gson.fromJson<ApiResponse<UserRequirement>>(response, type)

        // Code 0 means success. Any other code is mapped through ErrorMapper and carries the
        // server's message and details.
        if (apiResponse.code == 0) {
            return apiResponse.data
                ?: throw PaymentException(
                    PayErrorCode.GOP_ERROR_SERVER,
                    "data not found",
                )
        } else {
            throw PaymentException(
                ErrorMapper.map(apiResponse.code),
                apiResponse.message,
                apiResponse.details
            )
        }
    }

    /**
     * Follows the same flow as fetchUserInfo but sends no access token.
     */
    fun fetchGalviRo(
        region: String,
    ): GameRequirementResponse {

        val regionCode = region.uppercase()


        val params = mapOf(
            "app_id" to AppIdReader.readAppId(PlatformSdk.appContext).toString(),
            "region" to regionCode
        )


        val url = SdkConfig.connectHost + "/api/v1/game/local-requirement"
        val response = HttpRequester.getInstance().fetchJson(
            url,
            params,
            true
        )

        if (response.isNullOrEmpty()) {
            throw PaymentException(PayErrorCode.NETWORK_EXCEPTION)
        }

        val type: Type = TypeToken.getParameterized(ApiResponse::class.java, GameRequirementResponse::class.java).type
        val apiResponse = ApiRequest.gson.fromJson<ApiResponse<GameRequirementResponse>>(response, type)

        if (apiResponse.code == 0) {
            return apiResponse.data
                ?: throw PaymentException(
                    PayErrorCode.GOP_ERROR_SERVER,
                    "data not found",
                )
        } else {
            throw PaymentException(
                ErrorMapper.map(apiResponse.code),
                apiResponse.message,
                apiResponse.details
            )
        }
    }
}
