/*
 * Turns a raw token endpoint body into a LoginResult, with checks in order. A null or empty body
 * gives NETWORK_EXCEPTION, and a Gson failure or null result gives NETWORK_RESPONSE_PARSE_FAIL. A
 * non-empty error string is mapped by ErrorCodeMapper, and missing data gives
 * NETWORK_RESPONSE_PARSE_FAIL. Only then is the data converted with the caller's userId into a
 * success.
 */
package com.zalsabex.sdk.networking.service

import com.zalsabex.sdk.LoginContext.LoginResult
import com.zalsabex.sdk.networking.ApiResponse
import com.zalsabex.sdk.networking.ErrorCodeMapper
import com.zalsabex.sdk.networking.NetworkRequest
import com.ixtefen.pay.android.ErrorCode2
import com.google.gson.reflect.TypeToken
import token.TokenData

object TokenResultParser {

    @JvmStatic
    fun parseTokenResult(userId: Int, responseBody: String?): LoginResult {
        if (responseBody.isNullOrEmpty()) {
            return LoginResult.failure(ErrorCode2.NETWORK_EXCEPTION.code)
        }

        val response = runCatching {
            // The parameterized type keeps the TokenData argument that erasure would drop, so data
            // deserializes as TokenData rather than a generic map.
            val type = TypeToken.getParameterized(ApiResponse::class.java, TokenData::class.java).type
            NetworkRequest.gson.fromJson<ApiResponse<TokenData>>(responseBody, type)
        }.getOrNull()
            ?: return LoginResult.failure(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.code)
        if (response.error.isNotEmpty()) {
            val error = ErrorCodeMapper.fromErrorString(response.error)
            return LoginResult.failure(error.code)
        }
        val data = response.data
            ?: return LoginResult.failure(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.code)
        val zalsaBexData = data.toToken(userId)
        return LoginResult.success(zalsaBexData)
    }
}
