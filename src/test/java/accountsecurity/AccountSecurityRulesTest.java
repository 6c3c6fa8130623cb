/*
 * Calls InputValidator, ResponseErrorMapper, ResponseHelper and PluginResult directly with
 * hand-built input under Robolectric, and checks the AuthException codes and messages. Validation
 * failures are captured through the rejected helper. Server replies are built from JSON text with
 * Gson, and the error mapping is checked one string at a time. No state is shared between tests.
 */
package accountsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.ixtefen.pay.android.ErrorCode2;
import com.zalsabex.sdk.networking.model.CommonResponse;
import com.zalsabex.sdk.networking.model.GetOTPResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import errors.AuthException;
import plugin.PluginResult;
import verification.Credential;
import verification.Recipient;

/** The account-security input checks and the server-error mapping. */
@RunWith(RobolectricTestRunner.class)
public class AccountSecurityRulesTest {
    /**
     * A Runnable that may throw: the lambdas call validators that throw the checked AuthException,
     * which Runnable cannot declare.
     */
    interface Check {
        void run() throws AuthException;
    }

    /**
     * Returns the AuthException the check throws. A check that returns normally fails the test,
     * and any other exception propagates.
     */
    private static AuthException rejected(Check check) {
        try {
            check.run();
        } catch (AuthException e) {
            return e;
        }
        throw new AssertionError("accepted");
    }

    @Test
    public void anEmptyRecipientIsReportedBeforeItsType() {
        // The recipient is both empty and of a disallowed type, and the expected message shows
        // that emptiness is checked first. getKotlinClass turns the Java class into the KClass the
        // Kotlin API takes.
        AuthException e = rejected(() -> InputValidator.INSTANCE.validateRecipient(Recipient.email(""),
                java.util.Collections.singletonList(kotlin.jvm.JvmClassMappingKt.getKotlinClass(Recipient.MobileRecipient.class))));
        assertEquals(ErrorCode2.ERROR_IN_PARAMS, e.getErrorCode());
        assertEquals("OTPRecipient data cannot be empty", e.getMessage());

        // With the same disallowed type and a non-empty value, validation now fails on the type.
        e = rejected(() -> InputValidator.INSTANCE.validateRecipient(Recipient.email("a@b.c"),
                java.util.Collections.singletonList(kotlin.jvm.JvmClassMappingKt.getKotlinClass(Recipient.MobileRecipient.class))));
        assertEquals("Invalid recipient type", e.getMessage());
    }

    @Test
    public void emptyOtpsPasswordsAndTokensAreRejected() throws Exception {
        assertEquals("OTP cannot be empty", rejected(() -> InputValidator.INSTANCE.validateOtp("")).getMessage());
        assertEquals("Credential data cannot be empty",
                rejected(() -> InputValidator.INSTANCE.validateCredential(Credential.fromPassword(""))).getMessage());
        assertEquals("Verification data not found. Please verify current account by OTP",
                rejected(() -> InputValidator.INSTANCE.validateVerificationData("")).getMessage());
        assertEquals("Invalid appId", rejected(() -> InputValidator.INSTANCE.validateAppId(null)).getMessage());
        // A WhatsApp recipient in a list that allows it passes; returning without an exception is
        // the whole check.
        InputValidator.INSTANCE.validateRecipient(Recipient.whatsApp("60100000000"),
                java.util.Arrays.asList(kotlin.jvm.JvmClassMappingKt.getKotlinClass(Recipient.WhatsAppRecipient.class)));
    }

    /**
     * Builds a failing reply (result 1) carrying the given error and returns the code the mapper
     * assigns. The error is pasted into the JSON unescaped, so it must contain no quotes.
     */
    private static ErrorCode2 mapped(String error) {
        CommonResponse response = new Gson().fromJson("{\"result\":1,\"error\":\"" + error + "\"}", CommonResponse.class);
        assertFalse(response.isSuccess());
        return ResponseErrorMapper.INSTANCE.fromResponse(response).getErrorCode();
    }

    @Test
    public void serverErrorsMapToTheirCodesAndAnUnknownOneToError() {
        assertEquals(ErrorCode2.MOBILE_OR_EMAIL_USED, mapped("error_email_used"));
        assertEquals(ErrorCode2.MOBILE_OR_EMAIL_USED, mapped("error_mobile_used"));
        assertEquals(ErrorCode2.BINDING_INFO_NOT_FOUND, mapped("error_no_first_bind"));
        assertEquals(ErrorCode2.VERIFY_OTP_FAILED, mapped("error_verify_otp"));
        assertEquals(ErrorCode2.ERROR_TOKEN_SESSION, mapped("error_token"));
        // Matching is case-sensitive: a known error in a different case falls to the generic
        // ERROR.
        assertEquals(ErrorCode2.ERROR, mapped("Error_Verify_Otp"));
    }

    @Test
    public void aSuccessfulResponseIsOneWithResultZero() throws Exception {
        assertTrue(new Gson().fromJson("{\"result\":0}", CommonResponse.class).isSuccess());
        // A reply with no result field is not a success, so success needs result present and equal
        // to 0.
        assertFalse(new Gson().fromJson("{}", CommonResponse.class).isSuccess());
        assertEquals("Success", ResponseHelper.INSTANCE.checkResponse(new Gson().fromJson("{\"result\":0}", CommonResponse.class)));
    }

    @Test
    public void aCallWhoseServerResponseReportsAnErrorIsNotSuccessful() throws Exception {
        // Both replies are wrapped with success(), yet the server's own result decides
        // isSuccessful.
        PluginResult failed = PluginResult.success(GetOTPResponse.parse(new JSONObject("{\"result\":1,\"error\":\"error_verify_otp\"}")));
        PluginResult passed = PluginResult.success(GetOTPResponse.parse(new JSONObject("{\"result\":0}")));
        // isSuccess reflects only how the call was wrapped, while isSuccessful also requires the
        // wrapped reply to have succeeded. A failure() result is neither.
        assertTrue(failed.isSuccess());
        assertFalse(failed.isSuccessful());
        assertTrue(passed.isSuccessful());
        assertFalse(PluginResult.failure(ErrorCode2.ERROR, "x").isSuccessful());
    }
}
