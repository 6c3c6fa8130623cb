/*
 * Fetches region-specific verification configuration and a user's verification state for the
 * current app. Both public calls pick an endpoint by region: "br", in any case, uses the templated
 * id-verification paths with the lowercased region, and every other region uses the fixed
 * local-requirement paths. Each request is a GET through the shared HttpClient carrying app_id and
 * the uppercased region, and the reply is parsed with Gson into an ApiResponse of the expected
 * type. An empty body, a nonzero code or missing data ends in an exception.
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
import verify.VerifiedUser
import verify.WebVerification

/**
 * The %s here and in PATH_LOCAL_REQ_WEB_USER_INFO is filled only on the "br" branches, with the
 * lowercased region.
 */
private const val PATH_LOCAL_REQ_WEB_CONFIG_IN = "/api/v1/id-verification/%s/configuration"

private const val PATH_LOCAL_REQ_IN = "/api/v1/game/local-requirement"

private const val PATH_LOCAL_REQ_USER_INFO = "/api/v1/game/local-requirement/user-info"

private const val PATH_LOCAL_REQ_WEB_USER_INFO = "/api/v1/id-verification/%s/user/general-info"

/**
 * @see VerifiedUser
 * @see WebVerification
 */
object IdVerificationClient {

    @Suppress("MemberVisibilityCanBePrivate")
    @Throws(AuthException::class)
    fun getGalviRo(region: String): WebVerification {
        // Unlike requestUserInfo, no access token is sent here, only app_id and region.
        val params = mapOf("app_id" to AccountUtils.getAppId(SdkFacade.getAppContext()).toString(),
            "region" to region.uppercase())
        // "BR" gives .../id-verification/br/configuration, while "in" gives
        // .../game/local-requirement, and the region then travels only as a parameter.
        val requestUrl: String = when (region.lowercase()) {
            "br" -> SdkConfig.connectBaseUrl() + PATH_LOCAL_REQ_WEB_CONFIG_IN.format(region.lowercase())
            else -> SdkConfig.connectBaseUrl() + PATH_LOCAL_REQ_IN
        }


        val responseString = HttpClient.getInstance().get(
            requestUrl,
            null, false, params,
            true
        )
        if (responseString.isNullOrEmpty()) {
            throw AuthException(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL)
        }
        val type = TypeToken.getParameterized(ApiResponse::class.java, WebVerification::class.java).type
        val parseResult = runCatching {
            NetworkRequest.gson.fromJson<ApiResponse<WebVerification>>(responseString, type)
        }
        val response = parseResult.getOrThrow()

        when (response.code) {
            0 -> {
                val data = response.data
                // A reply with code 0 but null data is still treated as a server error.
                return data ?: throw AuthException(ErrorCode2.GOP_ERROR_SERVER, "data not found")
            }

            else -> {
                throw AuthException(
                    ErrorCodeMapper.fromDataResponse(response),
                    response.message,
                    response.extra,
                )
            }
        }
    }

    /**
     * For regions other than "br", the parsed reply is changed before it is returned.
     * verificationStatus is derived from isIdentified: true gives "VERIFIED_SUCCESS" and false
     * gives "UNVERIFIED". rejectReason is cleared, so both routes fill the same status fields.
     */
    fun getUserInfo(region: String): VerifiedUser {
        return when (region.lowercase()) {
            "br" -> requestUserInfo(region, SdkConfig.connectBaseUrl() + PATH_LOCAL_REQ_WEB_USER_INFO.format(region.lowercase()))
            else -> requestUserInfo(region, SdkConfig.connectBaseUrl() + PATH_LOCAL_REQ_USER_INFO).apply {
                verificationStatus = if (isIdentified) {
                    "VERIFIED_SUCCESS"
                } else {
                    "UNVERIFIED"
                }
                rejectReason = ""
            }
        }
    }

    /**
     * Shared GET-and-parse step for both getUserInfo routes. It adds the access token to app_id
     * and region and applies the same checks as getGalviRo for an empty body, a nonzero code and
     * null data.
     */
    private fun requestUserInfo(region: String, url: String): VerifiedUser {
        val token = AccountUtils.getAccessToken()
        val params = mapOf("app_id" to AccountUtils.getAppId(SdkFacade.getAppContext()).toString(), "region" to region.uppercase(), "access_token" to token)
        val responseString = HttpClient.getInstance().get(
            url,
            null, false, params,
            true
        )
        if (responseString.isNullOrEmpty()) {
            throw AuthException(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL)
        }
        val type = TypeToken.getParameterized(ApiResponse::class.java, VerifiedUser::class.java).type
        val parseResult = runCatching {
            // A Gson exception here is rethrown unchanged by getOrThrow, not wrapped in
            // AuthException.
            NetworkRequest.gson.fromJson<ApiResponse<VerifiedUser>>(responseString, type)
        }
        val response = parseResult.getOrThrow()

        when (response.code) {
            0 -> {
                val data = response.data
                return data ?: throw AuthException(ErrorCode2.GOP_ERROR_SERVER, "data not found")
            }

            else -> {
                throw AuthException(
                    ErrorCodeMapper.fromDataResponse(response),
                    response.message,
                    response.extra,
                )
            }
        }
    }
}
