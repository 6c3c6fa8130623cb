/*
 * Makes blocking calls to the social-profile server endpoints to create a link from a platform
 * token, fetch link info, and delete a link by platform. Each call reads the current access token
 * and app id, sends the request through HttpClient, and turns a null response into
 * NETWORK_EXCEPTION. Gson parses the JSON into an ApiResponse envelope, and unwrapResponse returns
 * the envelope's data. Results come back directly, so the network work happens on the calling
 * thread; WebAuthFlow calls createLink on the background executor.
 */
package com.zalsabex.sdk.sns

import com.zalsabex.sdk.SdkConfig
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.helper.AccountUtils
import com.zalsabex.sdk.networking.ApiResponse
import com.zalsabex.sdk.networking.HttpClient
import com.zalsabex.sdk.networking.NetworkRequest
import com.zalsabex.sdk.networking.model.SimpleResponse
import com.zalsabex.sdk.sns.networking.model.SocialMediaProfileResponse
import com.ixtefen.pay.android.ErrorCode2
import com.google.gson.reflect.TypeToken
import errors.AuthException
import socialprofile.SocialInfo

/**
 * Networking for the social link server APIs: query, create, and delete.
 */
object SocialProfileApi {
    @JvmStatic
    fun createLink(platformToken: String): SocialMediaProfileResponse {
        val accessToken = AccountUtils.getAccessToken()
        val appId = SdkFacade.getAppId()
        
        // The body sends app_id as a number. A non-numeric id fails here, before the platform
        // token is checked.
        val appIdInt = appId.toInt()

        if (platformToken.isEmpty()) {
            throw AuthException(ErrorCode2.ERROR_IN_PARAMS, "invalid platform token")
        }

        // Create and delete send a body signed with the app key, while fetchInfo sends an unsigned
        // request with string parameters.
        val bodyMap = mapOf(
            "app_id" to appIdInt,
            "access_token" to accessToken,
            "link_access_token" to platformToken
        )

        val response = HttpClient.getInstance().signedRequest(
            SdkConfig.connectBaseUrl() + "/game/social-profile:create",
            bodyMap,
            true,
            SdkFacade.getAppKey(),
            HttpClient.ResponseFormat.JSON
        ) ?: throw AuthException(ErrorCode2.NETWORK_EXCEPTION, "network request failed")

        return runCatching {
            // getParameterized builds the type ApiResponse<SocialMediaProfileResponse> at runtime,
            // because a class literal alone would lose the type argument Gson needs.
            val type = TypeToken.getParameterized(
                ApiResponse::class.java,
                SocialMediaProfileResponse::class.java
            ).type
            NetworkRequest.gson.fromJson<ApiResponse<SocialMediaProfileResponse>>(response, type)
        }.let { unwrapResponse(it) }
    }

    @JvmStatic
    fun fetchInfo(force: Boolean): SocialInfo {
        val accessToken = AccountUtils.getAccessToken()
        val appId = SdkFacade.getAppId()

        val params = mutableMapOf(
            "app_id" to appId,
            "access_token" to accessToken
        )
        // Without force the parameter is left out entirely rather than sent as "0".
        if (force) {
            params["force"] = "1"
        }

        val response = HttpClient.getInstance().request(
            SdkConfig.connectBaseUrl() + "/game/social-profile/info",
            params,
            true
        ) ?: throw AuthException(ErrorCode2.NETWORK_EXCEPTION, "network request failed")

        return runCatching {
            val type = TypeToken.getParameterized(
                ApiResponse::class.java,
                SocialInfo::class.java
            ).type
            NetworkRequest.gson.fromJson<ApiResponse<SocialInfo>>(response, type)
        }.let { unwrapResponse(it) }
    }

    @JvmStatic
    fun deleteLink(platform: Int): Int {
        val accessToken = AccountUtils.getAccessToken()

        // Here a non-numeric app id becomes an AuthException with ERROR_IN_PARAMS instead of the
        // raw number-format error.
        val appIdInt = runCatching {
            SdkFacade.getAppId().toInt()
        }.getOrElse { throw AuthException(ErrorCode2.ERROR_IN_PARAMS, "invalid app id") }

        val bodyMap = mapOf(
            "app_id" to appIdInt,
            "access_token" to accessToken,
            "platform" to platform.toString()
        )

        val response = HttpClient.getInstance().signedRequest(
            SdkConfig.connectBaseUrl() + "/game/social-profile:delete",
            bodyMap,
            true,
            SdkFacade.getAppKey(),
            HttpClient.ResponseFormat.JSON
        ) ?: throw AuthException(ErrorCode2.NETWORK_EXCEPTION, "network request failed")

        // The method returns the resultCode from the SimpleResponse data, not an HTTP status.
        return runCatching {
            val type = TypeToken.getParameterized(
                ApiResponse::class.java,
                SimpleResponse::class.java
            ).type
            NetworkRequest.gson.fromJson<ApiResponse<SimpleResponse>>(response, type)
        }.let { unwrapResponse(it) }.resultCode()
    }

    /**
     * Malformed JSON makes Gson throw, which becomes NETWORK_RESPONSE_PARSE_FAIL with the
     * exception's message. An empty body makes Gson return null, which becomes "data response is
     * null".
     */
    private fun <T> unwrapResponse(result: Result<ApiResponse<T>?>): T {
        if (result.isFailure) {
            throw AuthException(
                ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL,
                result.exceptionOrNull()?.message.orEmpty()
            )
        }
        val apiResponse = result.getOrNull()
            ?: throw AuthException(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL, "data response is null")
        return apiResponse.data()
    }
}
