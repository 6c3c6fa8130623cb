/*
 * Reports a user's age range and verification status for a region to the id-verification service,
 * with any failure raised as an exception. The parameter map is sent through the shared HttpClient
 * with the app key. The JSON reply is parsed with Gson as an ApiResponse without payload, and the
 * call returns normally only when the reply code is 0.
 */
package idverification

import errors.AuthException
import com.zalsabex.sdk.SdkConfig
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.helper.AccountUtils
import com.zalsabex.sdk.networking.ApiResponse
import com.zalsabex.sdk.networking.ErrorCodeMapper
import com.zalsabex.sdk.networking.HttpClient
import com.zalsabex.sdk.networking.NetworkRequest
import com.ixtefen.pay.android.ErrorCode2
import com.google.gson.reflect.TypeToken

object AgeGroupUpdater {

    @Suppress("MemberVisibilityCanBePrivate")
    @Throws(AuthException::class)
    fun updateAgeGroup(region: String, ageLower: Int?, ageUpper: Int?, verificationStatus: Int) {
        // A stored access token is required: if getAccessToken returns null, the !! throws
        // NullPointerException before any request is sent.
        val token = AccountUtils.getAccessToken()!!
        val params = buildMap {
            put("app_id", AccountUtils.getAppId(SdkFacade.getAppContext()))
            put("access_token", token)
            put("verification_status", verificationStatus)
            put("source", 2)
            // A null bound is left out of the map, not sent as null, so passing only ageLower
            // sends just age_lower.
            if (ageLower != null) {
                put("age_lower", ageLower)
            }
            if (ageUpper != null) {
                put("age_upper", ageUpper)
            }
        }
        // The region is lowercased into the path, so "BR" and "br" both reach
        // .../id-verification/br/user:update-age-group.
        val requestUrl =
            SdkConfig.connectBaseUrl() + "/api/v1/id-verification/${region.lowercase()}/user:update-age-group"
        val responseString = HttpClient.getInstance().sendRequest(
            requestUrl,
            null,
            params,
            true,
            SdkFacade.getAppKey(),
            null,
            false,
            HttpClient.ResponseFormat.JSON
        )

        if (responseString.isNullOrEmpty()) {
            throw AuthException(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL)
        }

        val type = TypeToken.getParameterized(ApiResponse::class.java, Unit::class.java).type
        // getOrThrow rethrows whatever Gson raised, so malformed JSON escapes as that exception
        // and not as an AuthException.
        val parseResult = runCatching {
            NetworkRequest.gson.fromJson<ApiResponse<Unit>>(responseString, type)
        }
        val response = parseResult.getOrThrow()

        // 0 means the request succeeded
        if (response.code != 0) {
            // Any nonzero code becomes an AuthException carrying the mapped error code and the
            // server's message and extra.
            throw AuthException(
                ErrorCodeMapper.fromDataResponse(response),
                response.message,
                response.extra,
            )
        }
        return
    }
}
