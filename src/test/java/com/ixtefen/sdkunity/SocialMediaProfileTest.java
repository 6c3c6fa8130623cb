/*
 * Checks how SocialMediaProfile reports linked social profiles to Unity, with SdkUnity pointed at
 * StandInServer and signed in before each test. Every call answers through a named Unity message,
 * and message() takes its JSON off host.UnityMessages in order, so a test must consume each
 * message it causes before it reads the next. setUp unlinks whatever the device still has linked,
 * so each test starts with an empty profile list and the full set of platforms to link. Tests that
 * link call Apps.installBrowser first; without it the link ends in UNSUPPORTED_API.
 */
package com.ixtefen.sdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.ixtefen.pay.android.ErrorCode2;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalsabex.sdk.cache.TokenCache;
import com.zalsabex.sdk.sns.SocialMediaProfileAuthActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import host.Apps;
import server.StandInServer;

/** Social profiles as the game asks for them through SocialMediaProfile, against the profile server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialMediaProfileTest {
    private Activity activity;
    private SocialMediaProfile profile;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        SdkUnity.setActivity(activity);
        SdkUnity sdk = new SdkUnity();
        sdk.init("10001", "local-app-key", "local-push-key", false);
        // Requests from here on go to the URL that StandInServer.start() returns.
        SdkUnity.setOverrideRootUrl(StandInServer.start().url());
        // Clearing cached tokens and logging out before login(4, false) makes each test sign in
        // afresh instead of reusing an earlier test's session.
        new TokenCache(activity).clearAll();
        sdk.logout();
        // The message list is cleared only after logout, so whatever logout sends is dropped and
        // the first message read is the login's.
        UnityPlayer.messages.clear();
        sdk.login(4, false);
        // message() requires the next message to be OnLogin, so the login must be complete before
        // SocialMediaProfile is used.
        message("OnLogin");
        profile = new SocialMediaProfile();
        // The device keeps its guest between tests: start each with no profile linked.
        profile.getProfileInfo(false);
        // Each entry's platform number goes back to unlink, and each OnUnlink is consumed, so
        // setUp leaves no message for the test to read.
        org.json.JSONArray linked = message("OnGetProfileInfo").getJSONArray("profiles");
        for (int i = 0; i < linked.length(); i++) {
            profile.unlink(linked.getJSONObject(i).getInt("platform"));
            message("OnUnlink");
        }
    }

    /** The JSON of the next message to Unity, which must be the named one. */
    private JSONObject message(String name) throws Exception {
        return new JSONObject(host.UnityMessages.next(name));
    }

    private static Intent nextStarted() {
        // Pops the next activity the application was asked to start, so successive calls return
        // intents in start order, and null once none is left.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Links the platform as the player does: the browser opens the sign-in page, which redirects to the app. */
    private JSONObject link(int platform) throws Exception {
        // Apps.link returns the redirect URL the app received; its scheme carries the app id 10001
        // given to init, and its code parameter is what the SDK exchanges for the link.
        assertTrue(Apps.link(profile, platform).startsWith("gop10001://auth/?code="));
        return message("OnLink");
    }

    @Test
    public void theProfileListForTheSignedInPlayerReachesUnity() throws Exception {
        // After setUp has unlinked everything, the answer carries errorCode 0, no profiles and
        // every platform, listed as a JSON array in this order.
        profile.getProfileInfo(true);
        JSONObject info = message("OnGetProfileInfo");
        assertEquals(0, info.getInt("errorCode"));
        assertEquals(0, info.getJSONArray("profiles").length());
        assertEquals("[3,5,6,11,15]", info.getJSONArray("availablePlatformsToLink").toString());
    }

    @Test
    public void linkingAddsThePlatformToTheNextListAndUnlinkingRemovesIt() throws Exception {
        Apps.installBrowser();
        // Linking 5 answers with the new profile, and the next list shows it and drops 5 from
        // availablePlatformsToLink, so [3,5,6,11,15] becomes [3,6,11,15].
        JSONObject linked = link(5);
        assertEquals(0, linked.getInt("errorCode"));
        assertEquals(5, linked.getJSONObject("profile").getInt("platform"));

        profile.getProfileInfo(false);
        JSONObject info = message("OnGetProfileInfo");
        assertEquals(5, info.getJSONArray("profiles").getJSONObject(0).getInt("platform"));
        assertEquals("[3,6,11,15]", info.getJSONArray("availablePlatformsToLink").toString());

        // OnUnlink echoes the platform number, and a fresh list afterwards is empty again.
        profile.unlink(5);
        JSONObject unlinked = message("OnUnlink");
        assertEquals(0, unlinked.getInt("errorCode"));
        assertEquals(5, unlinked.getInt("platform"));
        profile.getProfileInfo(false);
        assertEquals(0, message("OnGetProfileInfo").getJSONArray("profiles").length());
    }

    @Test
    public void withoutABrowserTheLinkEndsInUnsupportedApi() throws Exception {
        // No Apps.installBrowser here: link starts SocialMediaProfileAuthActivity, and building
        // that activity from its intent is what produces the OnLink error.
        profile.link(3);
        Robolectric.buildActivity(SocialMediaProfileAuthActivity.class, nextStarted()).setup();
        assertEquals((int) ErrorCode2.UNSUPPORTED_API.getCode(), message("OnLink").getInt("errorCode"));
    }

    @Test
    public void aLinkTheServerRefusesEndsInTheServerError() throws Exception {
        Apps.installBrowser();
        assertEquals(0, link(3).getInt("errorCode"));
        // The second link of platform 3 is refused with PROFILE_ALREADY_LINKED and a null profile.
        JSONObject again = link(3);
        assertEquals((int) ErrorCode2.PROFILE_ALREADY_LINKED.getCode(), again.getInt("errorCode"));
        assertTrue(again.isNull("profile"));

        // Unlinking 5, which this test never linked, gets ERROR_IN_PARAMS.
        profile.unlink(5);
        assertEquals((int) ErrorCode2.ERROR_IN_PARAMS.getCode(), message("OnUnlink").getInt("errorCode"));
    }

    @Test
    public void aReplayedCodeEndsInTheExchangesError() throws Exception {
        Apps.installBrowser();
        // The first link consumes the code in the redirect, so feeding the same redirect to
        // Apps.link again makes the exchange fail with ACCESS_TOKEN_INVALID_GRANT.
        String redirect = Apps.link(profile, 5);
        message("OnLink");
        Apps.link(profile, 5, redirect);
        assertEquals((int) ErrorCode2.ACCESS_TOKEN_INVALID_GRANT.getCode(), message("OnLink").getInt("errorCode"));
    }

    @Test
    public void openingAProfileLaunchesTheInstalledAppsDeeplinkOrElseTheTab() throws Exception {
        Apps.installBrowser();
        JSONObject vk = link(5).getJSONObject("profile");
        JSONObject fb = link(3).getJSONObject("profile");
        // The list must be loaded after both links, because openProfile refuses a platform missing
        // from the loaded list (see the last test); its message is consumed so that OnOpenProfile
        // is read next.
        profile.getProfileInfo(false);
        message("OnGetProfileInfo");

        // With the app of this package installed, the platform-5 profile opens as an intent to
        // that package that carries the profile's deeplink.
        Apps.install("com.vkontakte.android");
        profile.openProfile(vk.toString());
        assertTrue(message("OnOpenProfile").getBoolean("success"));
        Intent deeplink = nextStarted();
        assertEquals("com.vkontakte.android", deeplink.getPackage());
        assertEquals(vk.getString("deeplink"), deeplink.getDataString());

        // Facebook profiles always open in the tab, installed or not.
        profile.openProfile(fb.toString());
        assertTrue(message("OnOpenProfile").getBoolean("success"));
        Intent tab = nextStarted();
        // The tab opens in org.example.browser on the profile's webUrl, not its deeplink.
        assertEquals("org.example.browser", tab.getPackage());
        assertEquals(fb.getString("webUrl"), tab.getDataString());
    }

    @Test
    public void aProfileOfAPlatformNotLinkedIsNotOpened() throws Exception {
        profile.getProfileInfo(false);
        message("OnGetProfileInfo");
        // setUp left nothing linked, so this hand-written platform-5 profile is refused with
        // UNSUPPORTED_API and success false, whatever its deeplink and webUrl.
        profile.openProfile("{\"platform\":5,\"deeplink\":\"vk://profile/1\",\"webUrl\":\"https://127.0.0.1/p\"}");
        JSONObject result = message("OnOpenProfile");
        assertEquals((int) ErrorCode2.UNSUPPORTED_API.getCode(), result.getInt("errorCode"));
        assertFalse(result.getBoolean("success"));
    }

    @Test
    public void eachFacebookSettingReadsBackWhatWasSet() {
        // Each setter is checked with both values, so a getter that returned a constant could not
        // pass; the Graph API version is read from FacebookSdk itself, not through SdkUnity.
        SdkUnity.setFacebookAdvertisingIDCollectionEnabled(false);
        assertFalse(SdkUnity.getFacebookAdvertisingIDCollectionEnabled());
        SdkUnity.setFacebookAdvertisingIDCollectionEnabled(true);
        assertTrue(SdkUnity.getFacebookAdvertisingIDCollectionEnabled());
        SdkUnity.setFacebookAutoLogAppEventsEnabled(false);
        assertFalse(SdkUnity.getFacebookAutoLogAppEventsEnabled());
        SdkUnity.setFacebookAutoLogAppEventsEnabled(true);
        assertTrue(SdkUnity.getFacebookAutoLogAppEventsEnabled());
        SdkUnity.overrideFacebookGraphAPIVersion("v19.0");
        assertEquals("v19.0", FacebookSdk.getGraphApiVersion());
    }
}
