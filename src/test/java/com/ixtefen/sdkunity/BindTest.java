/*
 * Drives account binding, phone-number binding, the security verifier and account swapping through
 * SdkUnity's Unity-facing methods, and reads each answer through host.UnityMessages. setUp points
 * both root URLs at the local server, clears cached tokens and logs out before logging in again,
 * so every test starts with a newly registered account whose login JSON is kept in guest.
 * PlayGames.signIn chooses which Play Games player the next platform 8 call sees, and null signs
 * that player out; tearDown resets it so no player carries over. OTPs are read back with
 * SecurityEndpoints.sentOtp, keyed by "mobile:" plus the number.
 */
package com.ixtefen.sdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.PlayGames;
import com.ixtefen.pay.android.ErrorCode2;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalsabex.sdk.SessionState;
import com.zalsabex.sdk.cache.TokenCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.SecurityEndpoints;
import server.StandInServer;

/** Binding, phone number, security verifier and account swap as the game calls them, against the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BindTest {
    private SdkUnity sdk;
    private JSONObject guest;

    @Before
    public void setUp() throws Exception {
        // Started first so that its URL can be handed to the overrides, which are set after init.
        String server = StandInServer.start().url();
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        SdkUnity.setActivity(activity);
        sdk = new SdkUnity();
        sdk.init("10001", "local-app-key", "local-push-key", false);
        SdkUnity.setOverrideRootUrl(server);
        SdkUnity.setOverrideNewRootUrl(server);
        // Clearing cached tokens and logging out leaves no session from an earlier test for the
        // login below to reuse.
        new TokenCache(activity).clearAll();
        sdk.logout();
        // Runs the main-looper work that logout posted before the new login begins.
        shadowOf(Looper.getMainLooper()).idle();
        PlayGames.signIn(null);
        // Cleared so that the first next("OnLogin") reads this login's message and not a leftover
        // one.
        UnityPlayer.messages.clear();
        sdk.login(4, false);
        guest = new JSONObject(next("OnLogin"));
    }

    @After
    public void tearDown() {
        PlayGames.signIn(null);
    }

    /** The message of the next Unity message, which must go to the given method. */
    private String next(String method) throws Exception {
        return host.UnityMessages.next(method);
    }

    @Test
    public void phoneNumberBindsWithTheSentOtpOnly() throws Exception {
        sdk.getOTP("", "MY");
        JSONObject empty = new JSONObject(next("OnGetOTP"));
        assertEquals((int) ErrorCode2.ERROR_IN_PARAMS.getCode(), empty.getInt("errorCode"));
        assertEquals("The \"phoneNum\" param cannot be empty", empty.getString("errorMessage"));

        sdk.getOTP("60100000001", "MY");
        assertEquals("", next("OnGetOTP"));
        // A wrong code fails with error_verify_otp, yet the correct one still works afterwards, so
        // a failed attempt does not use up the sent OTP.
        sdk.verifyOTP("60100000001", "wrong-otp");
        assertEquals("error_verify_otp", new JSONObject(next("OnVerifyOTP")).getString("errorMessage"));
        sdk.verifyOTP("60100000001", SecurityEndpoints.sentOtp("mobile:60100000001"));
        assertEquals("", next("OnVerifyOTP"));

        // Once the OTP has been verified, the number is reported back as the account's bound
        // mobileNo.
        sdk.retrieveBoundPhoneNumInfo();
        assertEquals("60100000001", new JSONObject(next("OnRetrieveBoundPhoneNumInfo")).getString("mobileNo"));
    }

    @Test
    public void aPlayGamesAccountIsBoundToTheGuestAccount() throws Exception {
        // A different Play Games player is signed in, so the bind session must get an openID of
        // its own, not the guest's.
        PlayGames.signIn("player-bind");
        sdk.getBindSession(8);
        JSONObject bindSession = new JSONObject(next("OnGetBindSession"));
        assertEquals(8, bindSession.getInt("platform"));
        assertNotEquals(guest.getString("openID"), bindSession.getString("openID"));

        // Binding attaches the platform 8 session to the logged-in account, and the binding info
        // then lists platform 8 first.
        sdk.performPlatformBinding();
        assertEquals(8, new JSONObject(next("OnPerformPlatformBindingComplete")).getInt("platform"));
        sdk.getPlatformBindingInfo();
        JSONObject info = new JSONObject(next("OnGetPlatformBindingInfoComplete"));
        assertEquals(8, info.getJSONArray("bounded_accounts").getJSONObject(0).getInt("platform"));

        // Once the third-party session has been cleared, binding again finds nothing to bind and
        // answers with an empty message.
        sdk.clearThirdPartySession();
        assertEquals("", next("OnClearThirdPartySession"));
        sdk.performPlatformBinding();
        assertEquals("", next("OnPerformPlatformBindingComplete"));
    }

    /** A mobile number verified by OTP and a secondary password become the guest account's security verifier. */
    private void bindVerifier(String mobile) throws Exception {
        // The order is required: the OTP is requested, then verified, and only then is the bind
        // request with the secondary password made.
        sdk.getBindAccountOTP("MY", OTP.OTPRecipientType.Mobile, mobile);
        assertEquals("", next("OnGetBindAccountOTP"));
        sdk.verifyBindAccountOTP(SecurityEndpoints.sentOtp("mobile:" + mobile), OTP.OTPRecipientType.Mobile, mobile);
        assertEquals("", next("OnVerifyBindAccountOTP"));
        sdk.createBindRequest("secret-pass", OTP.OTPRecipientType.Mobile, mobile);
        assertEquals("", next("OnCreateBindRequest"));
    }

    @Test
    public void theSecurityVerifierIsBoundAndChecksThePassword() throws Exception {
        // Each bad argument is refused in its own way: an empty OTP by message, and recipient type
        // 9 with ERROR_IN_PARAMS.
        sdk.verifyBindAccountOTP("", OTP.OTPRecipientType.Email, "player@example.com");
        assertEquals("OTP cannot be empty", new JSONObject(next("OnVerifyBindAccountOTP")).getString("errorMessage"));
        sdk.getBindAccountOTP("MY", 9, "60100000002");
        assertEquals((int) ErrorCode2.ERROR_IN_PARAMS.getCode(), new JSONObject(next("OnGetBindAccountOTP")).getInt("errorCode"));

        bindVerifier("60100000002");
        sdk.getBindInfo();
        JSONObject info = new JSONObject(next("OnGetBindInfo"));
        assertEquals("60100000002", info.getString("mobile"));

        // A wrong password gives UNMATCHED_PASSWORD and the right one passes. After that, the
        // unbind request puts the binding into cool-down, which getBindInfo reports, and
        // cancelRequest is accepted.
        sdk.verifyIdentityByPassword("wrong-pass");
        assertEquals((int) ErrorCode2.UNMATCHED_PASSWORD.getCode(), new JSONObject(next("OnVerifyIdentityByPassword")).getInt("errorCode"));
        sdk.verifyIdentityByPassword("secret-pass");
        assertEquals("", next("OnVerifyIdentityByPassword"));
        sdk.createUnbindRequest();
        assertEquals("", next("OnCreateUnbindRequest"));
        sdk.getBindInfo();
        assertTrue(new JSONObject(next("OnGetBindInfo")).getBoolean("isInCoolDown"));
        sdk.cancelRequest();
        assertEquals("", next("OnCancelRequest"));
    }

    @Test
    public void aSwapGivesAnotherSessionTheAccountOfTheVerifierFromThenOn() throws Exception {
        // The owner logs in through Play Games first, so the verifier is bound to that account,
        // and the swap has to hand over that account's openID.
        PlayGames.signIn("player-swap-owner");
        sdk.login(8, false);
        JSONObject owner = new JSONObject(next("OnLogin"));
        bindVerifier("60100000003");
        // After logging out and idling the looper, the swap runs with no active session.
        sdk.logout();
        shadowOf(Looper.getMainLooper()).idle();
        // The swap OTP is requested over WhatsApp, yet it is read back under the "mobile:" key, so
        // one stored code serves both recipient types.
        sdk.getSwapAccountOTP("MY", OTP.OTPRecipientType.WhatsApp, "60100000003");
        assertEquals("", next("OnGetSwapAccountOTP"));
        sdk.verifySwapByOTP(SecurityEndpoints.sentOtp("mobile:60100000003"), OTP.OTPRecipientType.WhatsApp, "60100000003");
        // Verifying the swap names the verifier's owner, under the key openId rather than openID.
        assertEquals(owner.getString("openID"), new JSONObject(next("OnVerifySwapByOTP")).getString("openId"));

        // A second Play Games player makes a new session, and the swap moves the owner's account
        // to that session.
        PlayGames.signIn("player-swap");
        sdk.getSwapSession(8);
        JSONObject swapSession = new JSONObject(next("OnGetSwapSession"));
        assertNotEquals(owner.getString("openID"), swapSession.getString("openID"));
        sdk.completeSwap();
        JSONObject swapped = new JSONObject(next("OnSwapCompleted"));

        // The completed swap reports TOKEN_AVAILABLE with the owner's openID, so the new session
        // now holds the owner's account.
        assertEquals(SessionState.TOKEN_AVAILABLE.getValue(), swapped.getInt("status"));
        assertEquals(owner.getString("openID"), swapped.getString("openID"));
        sdk.clearSwapSession();
        assertEquals("", next("OnClearSwapSession"));
        // Once clearSwapSession has run, restoreSwapSession has nothing to give back.
        assertEquals(null, sdk.restoreSwapSession());

        // From then on the swapped Play Games account logs into the verifier's account.
        sdk.logout();
        shadowOf(Looper.getMainLooper()).idle();
        sdk.login(8, false);
        assertEquals(owner.getString("openID"), new JSONObject(next("OnLogin")).getString("openID"));
    }
}
