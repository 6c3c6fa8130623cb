package app.galviro

import com.zalsabex.sdk.GameSdk
import com.zalsabex.sdk.helper.AccountUtils
import com.zalsabex.sdk.networking.ApiResponse
import com.zalsabex.sdk.networking.ErrorCodeMapper
import com.zalsabex.sdk.networking.HttpClient
import com.zalsabex.sdk.networking.HttpRequest
import com.zalsabex.sdk.ServerUrls
import com.ixtefen.pay.android.ErrorCode2
import com.google.gson.reflect.TypeToken

import java.util.Locale

import requirement.GalviRo
import requirement.GalviRoUserInfo

import errors.AuthException

/**
 * Fetches region specific local requirement data from the backend.
 */
object GalviRoRepository {

    /**
     * Synchronously reads and parses the JSON requirement data from the backend.
     */
    @Throws(AuthException::class)
    fun fetchGalviRo(region: String): GalviRo {
        // The region is uppercased with Locale.ROOT so the result does not depend on the device
        // locale; a Turkish locale would otherwise turn "i" into a dotted capital.
        val requirementRequest = mapOf(
            "app_id" to AccountUtils.getAppId(GameSdk.getAppContext()).toString(),
            "region" to region.uppercase(Locale.ROOT)
        )
        val endPoint = ServerUrls.getConnectBaseUrl() + "/api/v1/game/local-requirement"
        val requirementResponse = HttpClient.getInstance()
            .sendRequest(endPoint, requirementRequest, true)
        // Null or empty bodies are rejected here, because Gson returns null for empty input and
        // the code check below would then fail.
        if (requirementResponse.isNullOrEmpty()) {
            throw AuthException(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL)
        }

        // The type is built at runtime because the generic argument is erased, and without it data
        // would not be parsed as GalviRo.
        val requirementType =
            TypeToken.getParameterized(
                ApiResponse::class.java,
                GalviRo::class.java
            ).type
        val requirementData: ApiResponse<GalviRo> =
            HttpRequest.gson.fromJson(requirementResponse, requirementType)

        // Any non-zero code is a backend error, and its message and debug text are passed on.
        if (requirementData.code != 0) {
            throw AuthException(
                ErrorCodeMapper.fromErrorCode(requirementData.code),
                requirementData.message,
                requirementData.debugMessage
            )
        }

        // A response with code 0 but no data is still treated as a server error.
        return requirementData.data ?: throw AuthException(
            ErrorCode2.GOP_ERROR_SERVER,
            "data not found"
        )
    }

    /**
     * Synchronously reads and parses the JSON requirement user info from the backend.
     */
    @Throws(AuthException::class)
    fun fetchGalviRoUserInfo(region: String, accessToken: String): GalviRoUserInfo {
        // This is the same request as fetchGalviRo plus the caller's access token, and it
        // is checked the same way.
        val requirementRequest = mapOf(
            "app_id" to AccountUtils.getAppId(GameSdk.getAppContext()).toString(),
            "region" to region.uppercase(Locale.ROOT),
            "access_token" to accessToken
        )
        val endPoint = ServerUrls.getConnectBaseUrl() + "/api/v1/game/local-requirement/user-info"
        val requirementResponse = HttpClient.getInstance()
            .sendRequest(endPoint, requirementRequest, true)
        if (requirementResponse.isNullOrEmpty()) {
            throw AuthException(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL)
        }

        val requirementType =
            TypeToken.getParameterized(
                ApiResponse::class.java,
                GalviRoUserInfo::class.java
            ).type
        val requirementData: ApiResponse<GalviRoUserInfo> =
            HttpRequest.gson.fromJson(requirementResponse, requirementType)

        if (requirementData.code != 0) {
            throw AuthException(
                ErrorCodeMapper.fromErrorCode(requirementData.code),
                requirementData.message,
                requirementData.debugMessage
            )
        }

        return requirementData.data ?: throw AuthException(
            ErrorCode2.GOP_ERROR_SERVER,
            "data not found"
        )
    }
}
