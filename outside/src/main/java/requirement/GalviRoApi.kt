/*
 * Fetches game local requirement data for a region, and one user's requirement for that region,
 * from the SDK connect host. Both methods send app_id, resolved from the app context, and the
 * upper-cased region through HttpRequester.fetchJson. They then parse the body with Gson into an
 * ApiResponse wrapper whose data type is built with TypeToken. A code of 0 with data returns that
 * data. Empty replies, error codes and missing data are all raised as AuthException. Each call
 * returns only once the response body has been read.
 */
package requirement

import requirementdata.GameRequirementResponse
import requirementdata.UserRequirement
import com.zalsabex.sdk.PlatformSdk
import com.zalsabex.sdk.SdkConfig
import com.ixtefen.pay.android.ErrorCode2
import com.google.gson.reflect.TypeToken
import com.zalsabex.sdk.helper.AccountUtils
import network.ApiRequest
import network.ApiResponse
import com.zalsabex.sdk.networking.ErrorCodeMapper
import network.HttpRequester
import errors.AuthException
import java.lang.reflect.Type

object GalviRoApi {

    /**
     * Upper-cases the region, so "id" is sent as "ID". Throws AuthException on an empty body, a
     * non-zero code, or missing data.
     */
    fun fetchUserInfo(region: String, accessToken: String): UserRequirement {
        val regionCode = region.uppercase()
        val params = mapOf(
            "app_id" to AccountUtils.resolveAppId(PlatformSdk.appContext).toString(),
            "region" to regionCode,
            "access_token" to accessToken
        )


        val url = SdkConfig.connectHost + "/api/v1/game/local-requirement/user-info"
        val response = HttpRequester.getInstance().fetchJson(
            url,
            params,
            true
        )

        // isNullOrEmpty treats a null body and an empty body alike, and both become
        // NETWORK_EXCEPTION before any parsing.
        if (response.isNullOrEmpty()) {
            throw AuthException(ErrorCode2.NETWORK_EXCEPTION)
        }

        // getParameterized builds the generic type ApiResponse<UserRequirement> at runtime; a
        // plain class token would drop the type argument, and Gson would then not build data as a
        // UserRequirement.
        val type: Type = TypeToken.getParameterized(ApiResponse::class.java, UserRequirement::class.java).type
        val apiResponse = ApiRequest.gson.fromJson<ApiResponse<UserRequirement>>(response, type)

        // Code 0 means success. Any other code is mapped through ErrorCodeMapper and carries the
        // server's message and details.
        if (apiResponse.code == 0) {
            // A success code with a null data field is reported as a server error, so the return
            // type can stay non-null.
            return apiResponse.data
                ?: throw AuthException(
                    ErrorCode2.GOP_ERROR_SERVER,
                    "data not found",
                )
        } else {
            throw AuthException(
                ErrorCodeMapper.fromErrorCode(apiResponse.code),
                apiResponse.message,
                apiResponse.details
            )
        }
    }

    /**
     * Follows the same steps as fetchUserInfo but sends no access token; for example region "th"
     * goes out as "TH", and code 0 with null data still throws GOP_ERROR_SERVER.
     */
    fun fetchGalviRo(
        region: String,
    ): GameRequirementResponse {

        val regionCode = region.uppercase()


        val params = mapOf(
            "app_id" to AccountUtils.resolveAppId(PlatformSdk.appContext).toString(),
            "region" to regionCode
        )


        val url = SdkConfig.connectHost + "/api/v1/game/local-requirement"
        val response = HttpRequester.getInstance().fetchJson(
            url,
            params,
            true
        )

        if (response.isNullOrEmpty()) {
            throw AuthException(ErrorCode2.NETWORK_EXCEPTION)
        }

        val type: Type = TypeToken.getParameterized(ApiResponse::class.java, GameRequirementResponse::class.java).type
        val apiResponse = ApiRequest.gson.fromJson<ApiResponse<GameRequirementResponse>>(response, type)

        if (apiResponse.code == 0) {
            return apiResponse.data
                ?: throw AuthException(
                    ErrorCode2.GOP_ERROR_SERVER,
                    "data not found",
                )
        } else {
            throw AuthException(
                ErrorCodeMapper.fromErrorCode(apiResponse.code),
                apiResponse.message,
                apiResponse.details
            )
        }
    }
}
