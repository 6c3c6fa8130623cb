/*
 * Wraps the connect server's account security endpoints: session exchange, bind, rebind, unbind
 * and cancel requests, OTP send and verify on the bind and swap paths, identity verification and
 * bind info lookup. The object keeps no state. Each method reads the base URL from ServerUrls at
 * call time and hands its map, response class and two flags to NetworkClient.request. Private
 * extension helpers split a Recipient or Credential into the nullable fields the endpoints expect.
 * No call order is enforced here, and tokens such as identity_token and verifier_token come from
 * the caller.
 */
package account.security

import response.BindInfoResponse
import response.IdentityVerifyResponse
import response.OtpVerifyResponse
import response.SessionResponse
import response.SwapTokenResponse
import verification.Credential
import verification.Recipient
import errors.AuthException
import com.zalsabex.sdk.ServerUrls
import com.zalsabex.sdk.helper.DeviceHelper
import com.zalsabex.sdk.networking.HttpRequest
import com.zalsabex.sdk.networking.NetworkClient
import com.zalsabex.sdk.networking.model.CommonResponse
import java.util.Locale

/**
 * Each call sends one flat map to the connect server and parses the reply into the given response
 * class. Every call is declared to throw AuthException.
 */
object AccountSecurityApi {

    /**
     * Mobile and Whatsapp recipients both put their value in mobile_no; any other subtype, Email
     * included, yields null for that entry.
     */
    private fun Recipient.mobileOf(): String? {
        return when (this) {
            is Recipient.Mobile -> this.value
            is Recipient.Whatsapp -> this.value
            else -> null
        }
    }

    /**
     * Null unless the recipient is Email, so a Whatsapp number ends up with mobile_no set and
     * email null.
     */
    private fun Recipient.emailOf(): String? {
        return (this as? Recipient.Email)?.value
    }

    /**
     * In the requests that include gateway, this is the only field that tells a Whatsapp recipient
     * apart from a Mobile one, since both fill mobile_no the same way.
     */
    private fun Recipient.gatewayOf(): String? {
        return if (this is Recipient.Whatsapp) "whatsapp" else null
    }

    /**
     * For an Otp or SecondaryPassword credential, exactly one of otpOf and secondaryPasswordOf is
     * non-null; any other subtype leaves both null.
     */
    private fun Credential.otpOf(): String? {
        return when (this) {
            is Credential.Otp -> this.value
            else -> null
        }
    }

    private fun Credential.secondaryPasswordOf(): String? {
        return when (this) {
            is Credential.SecondaryPassword -> this.value
            else -> null
        }
    }

    /**
     * Returns a SessionResponse for a caller-held open_id and access_token; like most calls here
     * it passes authenticate = false, and only the two send-OTP calls pass true.
     */
    @Throws(AuthException::class)
    fun exchangeSession(
        openId: String,
        accessToken: String,
        appId: String
    ): SessionResponse {
        return NetworkClient.request(
            HttpRequest.Method.POST,
            ServerUrls.getConnectBaseUrl() + "/game/account_security/swap:exchange_session",
            mapOf(
                "app_id" to appId,
                "open_id" to openId,
                "access_token" to accessToken
            ),
            SessionResponse::class.java,
            authenticate = false,
            contentTypeJson = true
        )
    }

    /**
     * The secondary password arrives as a plain string rather than a Credential, and no gateway is
     * sent, so a Whatsapp recipient goes out exactly like a Mobile one.
     */
    @Throws(AuthException::class)
    fun createBindRequest(
        appId: String,
        accessToken: String,
        recipient: Recipient,
        verifierToken: String,
        secondaryPassword: String
    ): CommonResponse {
        return NetworkClient.request(
            HttpRequest.Method.POST,
            ServerUrls.getConnectBaseUrl() + "/game/account_security/bind:create_bind_request",
            mapOf(
                "app_id" to appId,
                "access_token" to accessToken,
                "verifier_token" to verifierToken,
                "secondary_password" to secondaryPassword,
                "mobile_no" to recipient.mobileOf(),
                "email" to recipient.emailOf()
            ),
            CommonResponse::class.java,
            authenticate = false,
            contentTypeJson = true
        )
    }

    /**
     * Needs both an identity_token and a verifier_token besides the access token; the recipient is
     * split as in createBindRequest, again with no gateway.
     */
    @Throws(AuthException::class)
    fun createRebindRequest(
        appId: String,
        accessToken: String,
        identityToken: String,
        verifierToken: String,
        recipient: Recipient
    ): CommonResponse {
        return NetworkClient.request(
            HttpRequest.Method.POST,
            ServerUrls.getConnectBaseUrl() + "/game/account_security/bind:create_rebind_request",
            mapOf(
                "app_id" to appId,
                "access_token" to accessToken,
                "identity_token" to identityToken,
                "verifier_token" to verifierToken,
                "mobile_no" to recipient.mobileOf(),
                "email" to recipient.emailOf()
            ),
            CommonResponse::class.java,
            authenticate = false,
            contentTypeJson = true
        )
    }

    /**
     * Sends no recipient; identity_token is the only value besides app_id and access_token.
     */
    @Throws(AuthException::class)
    fun createUnbindRequest(
        appId: String,
        accessToken: String,
        identityToken: String
    ): CommonResponse {
        return NetworkClient.request(
            HttpRequest.Method.POST,
            ServerUrls.getConnectBaseUrl() + "/game/account_security/bind:create_unbind_request",
            mapOf(
                "app_id" to appId,
                "access_token" to accessToken,
                "identity_token" to identityToken
            ),
            CommonResponse::class.java,
            authenticate = false,
            contentTypeJson = true
        )
    }

    /**
     * Region is upper-cased with the default locale, so "sg" becomes "SG" and a null region stays
     * null, and the Locale is turned into a string by DeviceHelper.formatLocale.
     */
    @Throws(AuthException::class)
    fun sendBindOtp(
        appId: String,
        region: String?,
        accessToken: String,
        locale: Locale,
        recipient: Recipient
    ): CommonResponse {
        return NetworkClient.request(
            HttpRequest.Method.POST,
            ServerUrls.getConnectBaseUrl() + "/game/account_security/bind:send_otp",
            mapOf(
                "app_id" to appId,
                "access_token" to accessToken,
                "mobile_no" to recipient.mobileOf(),
                "email" to recipient.emailOf(),
                "region" to region?.uppercase(Locale.getDefault()),
                "gateway" to recipient.gatewayOf(),
                "locale" to DeviceHelper.formatLocale(locale)
            ),
            CommonResponse::class.java,
            authenticate = true,
            contentTypeJson = true
        )
    }

    /**
     * The same fields as sendBindOtp minus access_token, yet the request still goes out with
     * authenticate = true.
     */
    @Throws(AuthException::class)
    fun sendSwapOtp(
        appId: String,
        region: String?,
        locale: Locale,
        recipient: Recipient
    ): CommonResponse {
        return NetworkClient.request(
            HttpRequest.Method.POST,
            ServerUrls.getConnectBaseUrl() + "/game/account_security/swap:send_otp",
            mapOf(
                "app_id" to appId,
                "region" to region?.uppercase(Locale.getDefault()),
                "mobile_no" to recipient.mobileOf(),
                "email" to recipient.emailOf(),
                "locale" to DeviceHelper.formatLocale(locale),
                "gateway" to recipient.gatewayOf()
            ),
            CommonResponse::class.java,
            authenticate = true,
            contentTypeJson = true
        )
    }

    /**
     * Sends the otp with the same recipient fields as sendBindOtp, gateway included, but with no
     * region or locale and with authenticate = false.
     */
    @Throws(AuthException::class)
    fun verifyBindOtp(
        appId: String,
        accessToken: String,
        otp: String,
        recipient: Recipient
    ): OtpVerifyResponse {
        return NetworkClient.request(
            HttpRequest.Method.POST,
            ServerUrls.getConnectBaseUrl() + "/game/account_security/bind:verify_otp",
            mapOf(
                "app_id" to appId,
                "access_token" to accessToken,
                "otp" to otp,
                "mobile_no" to recipient.mobileOf(),
                "email" to recipient.emailOf(),
                "gateway" to recipient.gatewayOf()
            ),
            OtpVerifyResponse::class.java,
            authenticate = false,
            contentTypeJson = true
        )
    }

    /**
     * With a SecondaryPassword credential and a null recipient, only secondary_password is
     * non-null among the credential and recipient fields; with an Otp credential and a Whatsapp
     * recipient, otp, mobile_no and gateway are set while secondary_password and email are null.
     */
    @Throws(AuthException::class)
    fun verifyIdentity(
        appId: String,
        accessToken: String,
        credential: Credential,
        recipient: Recipient?
    ): IdentityVerifyResponse {
        return NetworkClient.request(
            HttpRequest.Method.POST,
            ServerUrls.getConnectBaseUrl() + "/game/account_security/bind:verify_identity",
            mapOf(
                "app_id" to appId,
                "access_token" to accessToken,
                "otp" to credential.otpOf(),
                "secondary_password" to credential.secondaryPasswordOf(),
                "mobile_no" to recipient?.mobileOf(),
                "email" to recipient?.emailOf(),
                "gateway" to recipient?.gatewayOf()
            ),
            IdentityVerifyResponse::class.java,
            authenticate = false,
            contentTypeJson = true
        )
    }

    /**
     * The body has no access_token, only app_id, the otp and the recipient fields, and the reply
     * is parsed as SwapTokenResponse rather than OtpVerifyResponse.
     */
    @Throws(AuthException::class)
    fun verifySwapOtp(
        appId: String,
        otp: String,
        recipient: Recipient
    ): SwapTokenResponse {
        return NetworkClient.request(
            HttpRequest.Method.POST,
            ServerUrls.getConnectBaseUrl() + "/game/account_security/swap:verify_otp",
            mapOf(
                "otp" to otp,
                "mobile_no" to recipient.mobileOf(),
                "email" to recipient.emailOf(),
                "gateway" to recipient.gatewayOf(),
                "app_id" to appId
            ),
            SwapTokenResponse::class.java,
            authenticate = false,
            contentTypeJson = true
        )
    }

    /**
     * The body carries only app_id and access_token, so it names no particular request id.
     */
    @Throws(AuthException::class)
    fun cancelBindRequest(
        appId: String,
        accessToken: String
    ): CommonResponse {
        return NetworkClient.request(
            HttpRequest.Method.POST,
            ServerUrls.getConnectBaseUrl() + "/game/account_security/bind:cancel_request",
            mapOf(
                "app_id" to appId,
                "access_token" to accessToken
            ),
            CommonResponse::class.java,
            authenticate = false,
            contentTypeJson = true
        )
    }

    /**
     * This is the only GET here, yet the same map is handed to NetworkClient with contentTypeJson
     * still true.
     */
    @Throws(AuthException::class)
    fun getBindInfo(
        appId: String,
        accessToken: String
    ): BindInfoResponse {
        return NetworkClient.request(
            HttpRequest.Method.GET,
            ServerUrls.getConnectBaseUrl() + "/game/account_security/bind:get_bind_info",
            mapOf(
                "app_id" to appId,
                "access_token" to accessToken
            ),
            BindInfoResponse::class.java,
            authenticate = false,
            contentTypeJson = true
        )
    }
}
