/*
 * Sends two POST requests to the connect base URL: store saves an access token under a recall id,
 * and recall looks it up again by recall id. Each builds a string map of parameters and passes it
 * to NetworkClient.makeRequest with the response class, returning the parsed model or null.
 */
package com.zalsabex.sdk.networking.service

import com.zalsabex.sdk.GameSdk
import com.zalsabex.sdk.ServerUrls
import com.zalsabex.sdk.networking.HttpRequest
import com.zalsabex.sdk.networking.NetworkClient
import com.zalsabex.sdk.networking.model.RecallTokenResponse
import com.zalsabex.sdk.networking.model.SaveTokenResponse

fun recall(recallId: String): RecallTokenResponse? {
    // Unlike store, the lookup also sends this app's id next to the recall id.
    val params: Map<String, String> = mapOf(
        "recall_id" to recallId,
        "app_id" to GameSdk.getAppId()
    )
    return NetworkClient.makeRequest(
        HttpRequest.Method.POST,
        "${ServerUrls.getConnectBaseUrl()}/oauth/user/recall",
        params,
        RecallTokenResponse::class.java,
        false
    )
}

fun store(accessToken: String, recallId: String): SaveTokenResponse? {
    val params: Map<String, String> = mapOf(
        "access_token" to accessToken,
        "recall_id" to recallId
    )

    return NetworkClient.makeRequest(
        HttpRequest.Method.POST,
        "${ServerUrls.getConnectBaseUrl()}/oauth/user/store",
        params,
        SaveTokenResponse::class.java,
        false
    )
}
