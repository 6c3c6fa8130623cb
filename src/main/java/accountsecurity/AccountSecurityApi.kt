/*
 * Sends each account-security request (sending and checking one-time codes, reading binding state,
 * creating, changing, cancelling or removing a binding, and exchanging a session) through
 * NetworkRequest.sendRequest to a fixed path under SdkConfig.getApiBaseUrl(). Every method builds
 * a string-keyed map from its arguments and passes it along with the response class to parse into.
 * The private extension helpers at the end spread one Recipient or Credential across several
 * nullable keys, so only the key matching the given variant gets a value. The object keeps no
 * state of its own, and tokens returned by one call reach the next only through the caller.
 */
package accountsecurity

import com.zalsabex.sdk.SdkConfig
import com.zalsabex.sdk.helper.LocaleUtils
import com.zalsabex.sdk.networking.NetworkRequest
import com.zalsabex.sdk.networking.model.CommonResponse
import errors.AuthException
import verification.Credential
import verification.Recipient
import auth.responses.AccessTokenResponse
import auth.responses.ContactStatusResponse
import auth.responses.IdentityTokenResponse
import auth.responses.SwapTokenResponse
import auth.responses.VerifierTokenResponse
import java.util.Locale

/**
 * Each call returns only once the response is parsed into the given type. Failures surface as
 * AuthException.
 */
internal object AccountSecurityApi {

    // region send otp

    @Throws(AuthException::class)
    fun sendSwapOtp(
        appId: String,
        regionCode: String?,
        locale: Locale,
        recipient: Recipient
    ): CommonResponse {

        // The region is upper-cased with the device default locale, not the locale argument, so
        // "sg" becomes "SG" and a null region stays null. Every key is always present in the map,
        // even when its value is null.
        val body = mapOf(
            Pair("app_id", appId),
            Pair("region", regionCode?.uppercase(Locale.getDefault())),
            Pair("mobile_no", recipient.extractMobileNo()),
            Pair("email", recipient.extractEmail()),
            Pair("locale", LocaleUtils.format(locale)),
            Pair("gateway", recipient.gatewayOf())
        )

        // Both send-OTP calls pass true as the fifth sendRequest argument, while every other call
        // in this object passes false. The last argument is true in all of them.
        return NetworkRequest.sendRequest(
            NetworkRequest.HttpMethod.POST,
            SdkConfig.getApiBaseUrl() + "/game/account_security/swap:send_otp",
            body,
            CommonResponse::class.java,
            true,
            true
        )
    }

    /**
     * Differs from sendSwapOtp only by the extra access_token key and its path.
     */
    @Throws(AuthException::class)
    fun sendBindOtp(
        appId: String,
        regionCode: String?,
        accessToken: String,
        locale: Locale,
        recipient: Recipient
    ): CommonResponse {
        // The keys are listed in a different order than in sendSwapOtp, but apart from
        // access_token they are the same set.
        val body = mapOf(
            Pair("app_id", appId),
            Pair("access_token", accessToken),
            Pair("mobile_no", recipient.extractMobileNo()),
            Pair("email", recipient.extractEmail()),
            Pair("region", regionCode?.uppercase(Locale.getDefault())),
            Pair("gateway", recipient.gatewayOf()),
            Pair("locale", LocaleUtils.format(locale))
        )
        return NetworkRequest.sendRequest(
            NetworkRequest.HttpMethod.POST,
            SdkConfig.getApiBaseUrl() + "/game/account_security/bind:send_otp",
            body,
            CommonResponse::class.java,
            true,
            true
        )
    }

    // endregion

    // region verify otp

    @Throws(AuthException::class)
    fun verifySwapOtp(appId: String, otp: String, recipient: Recipient): SwapTokenResponse {

        // No region or locale is sent when verifying. The recipient goes through the same helpers
        // as on send, so a WhatsApp recipient again yields mobile_no plus gateway "whatsapp".
        val body = mapOf(
            Pair("otp", otp),
            Pair("mobile_no", recipient.extractMobileNo()),
            Pair("email", recipient.extractEmail()),
            Pair("gateway", recipient.gatewayOf()),
            Pair("app_id", appId)
        )
        // The response is parsed into SwapTokenResponse rather than CommonResponse.
        return NetworkRequest.sendRequest(
            NetworkRequest.HttpMethod.POST,
            SdkConfig.getApiBaseUrl() + "/game/account_security/swap:verify_otp",
            body,
            SwapTokenResponse::class.java,
            false,
            true
        )
    }

    /**
     * Returns a VerifierTokenResponse. createBindRequest and createRebindRequest take a
     * verifierToken string, and the caller is the one who carries it across.
     */
    @Throws(AuthException::class)
    fun verifyBindOtp(
        appId: String,
        accessToken: String,
        otp: String,
        recipient: Recipient
    ): VerifierTokenResponse {
        val body = mapOf(
            Pair("app_id", appId),
            Pair("access_token", accessToken),
            Pair("otp", otp),
            Pair("mobile_no", recipient.extractMobileNo()),
            Pair("email", recipient.extractEmail()),
            Pair("gateway", recipient.gatewayOf())
        )
        return NetworkRequest.sendRequest(
            NetworkRequest.HttpMethod.POST,
            SdkConfig.getApiBaseUrl() + "/game/account_security/bind:verify_otp",
            body,
            VerifierTokenResponse::class.java,
            false,
            true
        )
    }

    // endregion

    // region bind

    @Throws(AuthException::class)
    fun getBindInfo(appId: String, accessToken: String): ContactStatusResponse {
        // Only the app and session keys identify the query, with no recipient.
        val body = mapOf(
            Pair("app_id", appId),
            Pair("access_token", accessToken)
        )
        // This is the only GET in the object. The same kind of map is passed as for the POST
        // calls, and sendRequest decides how it is encoded.
        return NetworkRequest.sendRequest(
            NetworkRequest.HttpMethod.GET,
            SdkConfig.getApiBaseUrl() + "/game/account_security/bind:get_bind_info",
            body,
            ContactStatusResponse::class.java,
            false,
            true
        )
    }

    /**
     * The parameter order here is openId, accessToken, appId, unlike the appId-first order of
     * every other method, so positional callers must follow it.
     */
    @Throws(AuthException::class)
    fun exchangeSession(
        openId: String,
        accessToken: String?,
        appId: String
    ): AccessTokenResponse {
        // accessToken is nullable, so the access_token key may carry null.
        val body = mapOf(
            Pair("app_id", appId),
            Pair("open_id", openId),
            Pair("access_token", accessToken)
        )
        return NetworkRequest.sendRequest(
            NetworkRequest.HttpMethod.POST,
            SdkConfig.getApiBaseUrl() + "/game/account_security/swap:exchange_session",
            body,
            AccessTokenResponse::class.java,
            false,
            true
        )
    }

    /**
     * Needs a verifier token and a secondary password, together with the recipient being bound.
     */
    @Throws(AuthException::class)
    fun createBindRequest(
        appId: String,
        accessToken: String,
        recipient: Recipient,
        verifierToken: String,
        secondaryPassword: String
    ): CommonResponse {
        // There is no gateway or region key here, so a WhatsApp recipient is sent only as its
        // mobile_no.
        val body = mapOf(
            Pair("app_id", appId),
            Pair("access_token", accessToken),
            Pair("verifier_token", verifierToken),
            Pair("secondary_password", secondaryPassword),
            Pair("mobile_no", recipient.extractMobileNo()),
            Pair("email", recipient.extractEmail())
        )
        return NetworkRequest.sendRequest(
            NetworkRequest.HttpMethod.POST,
            SdkConfig.getApiBaseUrl() + "/game/account_security/bind:create_bind_request",
            body,
            CommonResponse::class.java,
            false,
            true
        )
    }

    /**
     * Unlike a first binding, a rebind also takes an identity token and no secondary password.
     */
    @Throws(AuthException::class)
    fun createRebindRequest(
        appId: String,
        accessToken: String,
        identityToken: String,
        verifierToken: String,
        recipient: Recipient
    ): CommonResponse {
        val body = mapOf(
            Pair("app_id", appId),
            Pair("access_token", accessToken),
            Pair("identity_token", identityToken),
            Pair("verifier_token", verifierToken),
            Pair("mobile_no", recipient.extractMobileNo()),
            Pair("email", recipient.extractEmail())
        )
        return NetworkRequest.sendRequest(
            NetworkRequest.HttpMethod.POST,
            SdkConfig.getApiBaseUrl() + "/game/account_security/bind:create_rebind_request",
            body,
            CommonResponse::class.java,
            false,
            true
        )
    }

    /**
     * Unbinding sends no recipient, only the identity token alongside the session.
     */
    @Throws(AuthException::class)
    fun createUnbindRequest(
        appId: String,
        accessToken: String,
        identityToken: String
    ): CommonResponse {
        val body = mapOf(
            Pair("app_id", appId),
            Pair("access_token", accessToken),
            Pair("identity_token", identityToken)
        )
        return NetworkRequest.sendRequest(
            NetworkRequest.HttpMethod.POST,
            SdkConfig.getApiBaseUrl() + "/game/account_security/bind:create_unbind_request",
            body,
            CommonResponse::class.java,
            false,
            true
        )
    }

    /**
     * Carries only the app and session keys, so the request it cancels is not named by any other
     * field.
     */
    @Throws(AuthException::class)
    fun cancelBindRequest(
        appId: String,
        accessToken: String
    ): CommonResponse {
        val body = mapOf(
            Pair("app_id", appId),
            Pair("access_token", accessToken)
        )
        return NetworkRequest.sendRequest(
            NetworkRequest.HttpMethod.POST,
            SdkConfig.getApiBaseUrl() + "/game/account_security/bind:cancel_request",
            body,
            CommonResponse::class.java,
            false,
            true
        )
    }

    /**
     * recipient is optional. When it is null, mobile_no, email and gateway are all null, and only
     * the credential fields carry data.
     */
    @Throws(AuthException::class)
    fun verifyIdentity(
        appId: String,
        accessToken: String,
        credential: Credential,
        recipient: Recipient?
    ): IdentityTokenResponse {
        // For the two Credential variants handled below, exactly one of otp and secondary_password
        // is non-null. Any other variant leaves both null.
        val body = mapOf(
            Pair("app_id", appId),
            Pair("access_token", accessToken),
            Pair("otp", credential.extractOtp()),
            Pair("secondary_password", credential.extractSecondaryPassword()),
            Pair("mobile_no", recipient?.extractMobileNo()),
            Pair("email", recipient?.extractEmail()),
            Pair("gateway", recipient?.gatewayOf())
        )
        return NetworkRequest.sendRequest(
            NetworkRequest.HttpMethod.POST,
            SdkConfig.getApiBaseUrl() + "/game/account_security/bind:verify_identity",
            body,
            IdentityTokenResponse::class.java,
            false,
            true
        )
    }

    // endregion

    // region helper

    private fun Recipient.extractEmail() = when (this) {
        is Recipient.EmailRecipient -> this.value
        else -> null
    }

    /**
     * Only WhatsApp recipients get a gateway value. Mobile and email recipients put null under the
     * gateway key.
     */
    private fun Recipient.gatewayOf() = when (this) {
        is Recipient.WhatsAppRecipient -> "whatsapp"
        else -> null
    }

    /**
     * Mobile and WhatsApp recipients both fill mobile_no, so gateway is what tells them apart. A
     * WhatsApp recipient gives mobile_no=value with gateway="whatsapp", and a mobile recipient
     * gives the same mobile_no with gateway null. Email recipients get null here.
     */
    private fun Recipient.extractMobileNo() = when (this) {
        is Recipient.MobileRecipient,
        is Recipient.WhatsAppRecipient -> this.value
        else -> null
    }

    /**
     * Returns the OTP text only for OtpCredential, and null for any other variant.
     */
    private fun Credential.extractOtp() = when (this) {
        is Credential.OtpCredential -> value
        else -> null
    }

    /**
     * Mirrors extractOtp for the secondary password, so the two never both hold a value for the
     * same credential.
     */
    private fun Credential.extractSecondaryPassword() = when (this) {
        is Credential.SecondaryPasswordCredential -> value
        else -> null
    }

    // endregion
}
