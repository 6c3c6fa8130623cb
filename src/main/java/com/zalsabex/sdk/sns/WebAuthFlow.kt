package com.zalsabex.sdk.sns

import android.net.Uri
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.helper.Logger
import com.zalsabex.sdk.networking.service.LoginTokenService
import com.zalsabex.sdk.sns.networking.model.SocialMediaProfileResponse
import com.ixtefen.pay.android.ErrorCode2
import errors.AuthException
import plugin.PluginResult as PlatformResult
import bolts.Task
import webauth.OAuthConfig
import webauth.WebAuthType

/**
 * Handles redirect URLs of the social link web auth flow.
 *
 * Parses the authorization code or token from the redirect URL, exchanges a code for an access token
 * on the server, and creates the social link with the token.
 */
class WebAuthFlow(
    private val loginScenario: String,
    private val webAuthType: WebAuthType
) {
    /** Extracts the authorization code (or token) from the redirect URL and creates the social link with it. */
    fun handleRedirect(url: String): Task<SocialMediaProfileResponse> {
        // The query parameter read from the URL depends on webAuthType, either a code or a token.
        val result = parseAuthorizeUrl(url, webAuthType.redirectParam())
        if (result.isFailure) {
            // A parse failure is turned into the same AuthException type that a failed exchange
            // throws. A null exception message becomes "".
            return Task.forError(AuthException(result.errorCode, result.exception.message ?: ""))
        }

        // In the Token flow the redirect already carries the access token, so no server call is
        // made. In the Code flow the blocking exchange runs off the calling thread through
        // callInBackground.
        val tokenTask = if (webAuthType == WebAuthType.Token) {
            Task.forResult(result.data<String>())
        } else {
            Task.callInBackground { exchangeToken(result) }
        }
        // createLink runs on the background executor in both flows, so the network call never
        // runs on the caller's thread. A failed exchange skips createLink and passes its error on.
        return tokenTask.onSuccess({ task ->
            SocialProfileApi.createLink(task.result!!)
        }, Task.BACKGROUND_EXECUTOR)
    }

    /** Exchanges the authorization code for an access token on the server. */
    private fun exchangeToken(parseResult: PlatformResult): String {
        // This is never null, because parseAuthorizeUrl only succeeds with a non-empty value.
        val authCode = parseResult.data<String>()!!
        // This is a synchronous network call, so it must only be reached from inside callAsync.
        val response = LoginTokenService.exchangeAuthCode(
            authCode,
            OAuthConfig.redirectUri(),
            SdkFacade.getAppId(),
            SdkFacade.getAppKey(),
            loginScenario,
            1
        )
        if (response.errorCode != ErrorCode2.SUCCESS.code) {
            // Throwing here faults the callAsync task, so createLink is never reached with a
            // token.
            throw AuthException(ErrorCode2.fromCode(response.errorCode))
        }
        return response.accessToken.token
    }

    /**
     * Parses a redirect URL and extracts the target query parameter.
     *
     * @return A [PlatformResult] carrying the extracted value on success, or
     *         an error result with the appropriate [ErrorCode2] on failure.
     */
    private fun parseAuthorizeUrl(url: String, redirectParam: String): PlatformResult {
        // Any exception from Uri.parse is reported as ERROR_IN_PARAMS instead of escaping.
        val parsed = runCatching {
            Uri.parse(url)
        }.getOrNull() ?: return PlatformResult.failure(ErrorCode2.ERROR_IN_PARAMS, "Redirect url parse failed")

        val value = parsed.getQueryParameter(redirectParam)
        // An empty value is treated like a missing one and falls through to the error lookup.
        if (!value.isNullOrEmpty()) {
            Logger.info("parseAuthorizeUrl success")
            return PlatformResult.success(value)
        }

        Logger.warn("parseAuthorizeUrl failed")

        // The "error" parameter is only consulted when the target parameter is absent. An unknown
        // or missing error maps to ERROR_IN_PARAMS, and only error_channel_not_found keeps the raw
        // text as its message.
        val error = parsed.getQueryParameter("error")
        return if (!error.isNullOrEmpty()) {
            when (error) {
                "error_channel_not_found" -> PlatformResult.failure(
                    ErrorCode2.UNSUPPORTED_API,
                    error
                )
                "access_denied" -> PlatformResult.failure(ErrorCode2.ERROR_USER_BANNED, "")
                "invalid_grant" -> PlatformResult.failure(ErrorCode2.ACCESS_TOKEN_INVALID_GRANT, "")
                else -> PlatformResult.failure(ErrorCode2.ERROR_IN_PARAMS, "")
            }
        } else {
            PlatformResult.failure(ErrorCode2.ERROR_IN_PARAMS, "")
        }
    }
}
