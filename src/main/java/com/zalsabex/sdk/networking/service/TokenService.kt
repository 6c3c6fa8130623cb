/*
 * Top-level functions, exposed to Java as TokenService, post payloads to the connect base URL's
 * /oauth/user/recall and /oauth/user/store endpoints through the HttpClient singleton. The JSON
 * replies are mapped with the shared Gson instance. Both functions throw AuthException with
 * NETWORK_RESPONSE_PARSE_FAIL when the reply is null or empty. Otherwise the Gson result is
 * returned as is.
 */
@file:JvmName("TokenService")

package com.zalsabex.sdk.networking.service

import com.zalsabex.sdk.SdkConfig
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.networking.HttpClient
import com.zalsabex.sdk.networking.NetworkRequest
import com.zalsabex.sdk.networking.model.RecallTokenResponse
import com.zalsabex.sdk.networking.model.SaveTokenResponse
import com.ixtefen.pay.android.ErrorCode2
import errors.AuthException

@Throws(AuthException::class)
fun fetchRecallToken(
    recallId: String
): RecallTokenResponse? {
    // The recall payload carries the app id from getAppId, while storeToken uses getAppIdNumber.
    val payload = mapOf(
        "recall_id" to recallId,
        "app_id" to SdkFacade.getAppId()
    )

    val json = HttpClient.getInstance().sendRequest(
        SdkConfig.connectBaseUrl() + "/oauth/user/recall",
        null,
        payload,
        false,
        null,
        null,
        false
    ).orEmpty()

    // A null reply, folded in by orEmpty, also lands here; a non-empty body Gson cannot parse
    // throws Gson's exception instead of AuthException.
    if (json.isEmpty()) {
        throw AuthException(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL)
    }

    return NetworkRequest.gson.fromJson(json, RecallTokenResponse::class.java)
}

@Throws(AuthException::class)
fun storeToken(accessToken: String, recallId: String): SaveTokenResponse? {
    val payload = mapOf(
        "access_token" to accessToken,
        "recall_id" to recallId,
        "app_id" to SdkFacade.getAppIdNumber()
    )
    val json = HttpClient.getInstance().sendRequest(
        SdkConfig.connectBaseUrl() + "/oauth/user/store",
        null,
        payload,
        false,
        null,
        null,
        false
    ).orEmpty()

    // Same rule as fetchRecallToken: a null or empty reply becomes AuthException, and a malformed
    // body surfaces Gson's own exception.
    if (json.isEmpty()) {
        throw AuthException(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL)
    }

    return NetworkRequest.gson.fromJson(json, SaveTokenResponse::class.java)
}
