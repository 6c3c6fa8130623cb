/*
 * Drives the registration form and age identification through SdkUnity and SdkUserIdentification,
 * reading every answer as a Unity message. setUp clears cached credentials so that each test logs
 * in as a new guest. It keeps that guest's access token, which some tests use to change the
 * server's state for the user. nextRaw consumes queued messages until one for the wanted method
 * appears and records the method of every message it passes in seen, so a test can check which
 * messages came first or that one was never sent. seen is cleared after the setup login, so it
 * covers only the test's own flow.
 */
package com.ixtefen.sdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixtefen.pay.android.ErrorCode2;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalsabex.sdk.cache.AccountCredentialCache;
import com.zalsabex.sdk.cache.TokenCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;
import server.VerificationEndpoints;
import storage.GuestCache;

/** The registration form and age identification as the game drives them through the Unity bridge. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private SdkUnity sdk;
    private SdkUserIdentification ident;
    private String server;
    private String token;
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start().url();
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        SdkUnity.setActivity(activity);
        sdk = new SdkUnity();
        sdk.init("10001", "local-app-key", "local-push-key", false);
        SdkUnity.setOverrideRootUrl(server);
        new TokenCache(activity).clearAll();
        // A new guest each test, so each starts as an unverified user on the server's stand-in.
        AccountCredentialCache.getInstance().clear();
        GuestCache.getInstance(activity).clear();
        ident = new SdkUserIdentification();
        // Clearing any range set by an earlier test makes Google identification start with no
        // signal.
        ident.clearGoogleFakeAgeRangeResult();
        UnityPlayer.messages.clear();
        sdk.login(4, false);
        // The token is kept for tests that log it out or mark its form as skipped on the server.
        token = next("OnLogin").getString("accessToken");
        seen.clear();
    }

    /** The payload of the next message to Unity of that method; the methods of all messages until then are kept. */
    private String nextRaw(String method) throws Exception {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
        // before failing with the list of methods seen so far.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Holding the list's lock keeps other threads from adding messages while it is
            // drained.
            synchronized (UnityPlayer.messages) {
                while (!UnityPlayer.messages.isEmpty()) {
                    // Splitting on at most the first two "|" gives three parts, method at index 1
                    // and payload at index 2, so a payload that itself contains "|" stays whole.
                    String[] message = UnityPlayer.messages.remove(0).split("\\|", 3);
                    seen.add(message[1]);
                    // Messages for other methods are consumed and only recorded, so a later call
                    // cannot read them; tests must ask in the order messages arrive.
                    if (message[1].equals(method)) return message[2];
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + method + " after " + seen);
    }

    private JSONObject next(String method) throws Exception {
        return new JSONObject(nextRaw(method));
    }

    @Test
    public void theFormShowsItsPageWhichCompletesItThroughTheBridge() throws Exception {
        sdk.openRegistrationForm("BR", "pt-BR", false);

        // The page sends shown (empty payload), then closed with "0", then completed; asking out
        // of order would consume the earlier message and miss it.
        assertEquals("", nextRaw("OnRegFormShown"));
        assertEquals("0", nextRaw("OnRegFormClosed"));
        JSONObject result = next("OnRegFormCompleted");
        assertEquals(0, result.getInt("errorCode"));
        assertTrue(result.getBoolean("required"));
        assertTrue(result.getBoolean("wasFormDisplayed"));
        assertTrue(result.getBoolean("identified"));
        assertEquals(16, result.getInt("govMinAge"));
        // the page submitted the form: the server now answers verified (1)
        sdk.getUserVerificationInfo("BR");
        assertEquals(1, next("OnGetUserVerificationInfo").getInt("verificationStatus"));
    }

    @Test
    public void aFormClosedWhileItsRequirementIsFetchedReportsNothing() throws Exception {
        // Closing while the requirement is still being fetched, then opening again, must yield
        // exactly one OnRegFormShown; the 500 ms wait and idle after completion must leave no
        // stray message.
        sdk.openRegistrationForm("BR", "pt-BR", false);
        sdk.closeRegistrationForm();
        sdk.openRegistrationForm("BR", "pt-BR", false);

        next("OnRegFormCompleted");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seen.stream().filter("OnRegFormShown"::equals).count());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void userVerificationInfoIsTheServersAnswer() throws Exception {
        sdk.getUserVerificationInfo("BR");

        JSONObject info = next("OnGetUserVerificationInfo");
        // A new guest gets flag 0 and the Unverified status value.
        assertEquals(0, info.getInt("flag"));
        assertEquals(SdkUnity.VerificationStatus.Unverified.getValue(), info.getInt("verificationStatus"));
    }

    @Test
    public void googleIdentificationAnswersNoSignalUntilARangeIsSet() throws Exception {
        ident.requestGoogleUserIdentification("US");
        JSONObject none = next("OnRequestGoogleUserIdentification").getJSONObject("thirdPartyAgeGroup");
        // With no range set the answer carries verificationStatus 4 and ageLower -1; after
        // setGoogleFakeAgeRangeResult(1, 13, 17) those three numbers come back as status, lower
        // bound and upper bound.
        assertEquals(4, none.getInt("verificationStatus"));
        assertEquals(-1, none.getInt("ageLower"));

        ident.setGoogleFakeAgeRangeResult(1, 13, 17);
        ident.requestGoogleUserIdentification("US");
        JSONObject set = next("OnRequestGoogleUserIdentification").getJSONObject("thirdPartyAgeGroup");
        assertEquals(1, set.getInt("verificationStatus"));
        assertEquals(13, set.getInt("ageLower"));
        assertEquals(17, set.getInt("ageUpper"));
    }

    @Test
    public void googleIdentificationServesOnlyUsAndBr() throws Exception {
        ident.requestGoogleUserIdentification("ID");

        JSONObject result = next("OnRequestGoogleUserIdentification");
        // Regions other than US and BR are answered in flag with UNSUPPORTED_API and a fixed
        // message.
        assertEquals((int) ErrorCode2.UNSUPPORTED_API.getCode(), result.getInt("flag"));
        assertEquals("region is not supported", result.getString("errorMsg"));
    }

    @Test
    public void aUserIdentifiedThroughAgeSignalsIsNotShownTheForm() throws Exception {
        // A lower bound of 18 with upper bound -1 comes back as age group "18+", after which the
        // form completes as identified without ever being shown.
        ident.setGoogleFakeAgeRangeResult(0, 18, -1);
        ident.requestGoogleUserIdentification("BR");
        JSONObject user = next("OnRequestGoogleUserIdentification").getJSONObject("userVerificationInfo");
        assertEquals("18+", user.getString("ageGroup"));

        sdk.openRegistrationForm("BR", "pt-BR", false);
        JSONObject result = next("OnRegFormCompleted");
        assertTrue(result.getBoolean("identified"));
        assertFalse(result.getBoolean("wasFormDisplayed"));
        assertFalse(seen.contains("OnRegFormShown"));
    }

    @Test
    public void aSkippedFormIsShownOnlyWhenForced() throws Exception {
        // With the form marked skipped for this user, an unforced open completes as skipped
        // without display, while a forced open shows it, closes with USER_CANCELLED and then
        // completes.
        VerificationEndpoints.skipForm(token);

        sdk.openRegistrationForm("US", "en-US", false);
        JSONObject result = next("OnRegFormCompleted");
        assertFalse(result.getBoolean("wasFormDisplayed"));
        assertTrue(result.getBoolean("skipped"));

        sdk.openRegistrationForm("US", "en-US", true);
        assertEquals(String.valueOf(ErrorCode2.USER_CANCELLED.getCode()), nextRaw("OnRegFormClosed"));
        JSONObject forced = next("OnRegFormCompleted");
        assertTrue(forced.getBoolean("wasFormDisplayed"));
        assertTrue(forced.getBoolean("skipped"));
    }

    @Test
    public void aRegionWithoutARequirementHasNoForm() throws Exception {
        // ID has no requirement, so completion comes straight away with UNSUPPORTED_API and "Not
        // required".
        sdk.openRegistrationForm("ID", "id-ID", false);

        JSONObject result = next("OnRegFormCompleted");
        assertEquals((int) ErrorCode2.UNSUPPORTED_API.getCode(), result.getInt("errorCode"));
        assertEquals("Not required", result.getString("errorMsg"));
    }

    @Test
    public void aTokenTheServerRefusesEndsTheFlowWithItsError() throws Exception {
        // Logging the token out on the server makes the form's request fail with GOP_ERROR_TOKEN
        // before any page is shown.
        try (InputStream in = new URL(server + "/oauth/logout?access_token=" + token).openStream()) {
            in.readAllBytes();
        }

        sdk.openRegistrationForm("BR", "pt-BR", false);
        JSONObject result = next("OnRegFormCompleted");
        assertEquals((int) ErrorCode2.GOP_ERROR_TOKEN.getCode(), result.getInt("errorCode"));
        assertEquals("access token not valid", result.getString("errorMsg"));
        assertFalse(seen.contains("OnRegFormShown"));
    }
}
