/*
 * Drives SdkUnity logins the way the game calls them and checks each outcome in the JSON of the
 * next OnLogin message sent to Unity, comparing the tokens issued against the local account server
 * that StandInServer starts. setUp points the SDK at that server after init. It then clears cached
 * tokens, logs out, drains the main looper and clears the Twitter and VK sessions and any queued
 * Unity messages, so every test starts signed out with an empty message queue. Server-side checks
 * go through get, which fetches one JSON document from a path on the same server, such as the
 * token inspection endpoint used to match a token to its openID.
 */
package com.ixtefen.sdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixtefen.pay.android.ErrorCode2;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.unity3d.player.UnityPlayer;
import com.soldanor.freefireth.FFMainActivity;
import com.unity3d.player.UnityPlayerActivity;
import com.vk.id.AccessToken;
import com.vk.id.VKID;
import com.vk.id.internal.di.VKComponents;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.SessionState;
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
import java.nio.charset.StandardCharsets;

import server.StandInServer;

/** Logins as the game makes them through the Unity bridge, against the account server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Activity activity;
    private SdkUnity sdk;
    /**
     * Base URL of the local server, shared by the SDK override and by get.
     */
    private String server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start().url();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        SdkUnity.setActivity(activity);
        sdk = new SdkUnity();
        sdk.init("10001", "local-app-key", "local-push-key", false);
        // From here on every SDK request, like every get call, goes to this server URL.
        SdkUnity.setOverrideRootUrl(server);
        new TokenCache(activity).clearAll();
        sdk.logout();
        // Idling runs whatever the logout left queued on the main looper, so the signed-out state
        // is in place before any test step.
        shadowOf(Looper.getMainLooper()).idle();
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        new VKComponents().clearToken();
        // Cleared last, so the messages produced by the setup logout are dropped and onLogin reads
        // only the test's own.
        UnityPlayer.messages.clear();
    }

    /** The next OnLogin message's JSON. */
    private JSONObject onLogin() throws Exception {
        // Each call consumes one OnLogin message, so a test that logs in twice reads the answers
        // in order.
        return new JSONObject(host.UnityMessages.next("OnLogin"));
    }

    private JSONObject get(String path) throws Exception {
        // Sends a plain GET to the server path and parses the whole UTF-8 body as one JSON object;
        // the stream is closed even when parsing throws.
        try (InputStream in = new URL(server + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void guestLoginEndsInOnLoginWithTheTokenTheServerIssued() throws Exception {
        sdk.login(4, false);
        JSONObject result = onLogin();

        // Success is status equal to TOKEN_AVAILABLE's value, and the issued token must resolve on
        // the server to the same openID the SDK reported.
        assertEquals(SessionState.TOKEN_AVAILABLE.getValue(), result.getInt("status"));
        assertEquals(4, result.getInt("platform"));
        JSONObject inspected = get("/oauth/token/inspect?token=" + result.getString("accessToken"));
        assertEquals(result.getString("openID"), inspected.getString("open_id"));
    }

    @Test
    public void signedOutTwitterEndsInTheErrorAndASignedInUserLogsIn() throws Exception {
        // With no active Twitter session the first attempt ends in CLOSED_WITH_ERROR with
        // ErrorCode2.ERROR, and the same call succeeds once a session is set.
        sdk.login(11, false);
        JSONObject signedOut = onLogin();
        assertEquals(SessionState.CLOSED_WITH_ERROR.getValue(), signedOut.getInt("status"));
        assertEquals((int) ErrorCode2.ERROR.getCode(), signedOut.getInt("errCode"));

        // The session set here is what the second login picks up.
        TwitterCore.getInstance().getSessionManager()
                .setActiveSession(new TwitterSession(new TwitterAuthToken("tw-token", "tw-secret"), 7, "player"));
        sdk.login(11, false);
        JSONObject signedIn = onLogin();
        assertEquals(SessionState.TOKEN_AVAILABLE.getValue(), signedIn.getInt("status"));
        assertEquals(11, signedIn.getInt("platform"));
    }

    @Test
    public void vkLogsInFromTheGameActivitySignedInOnly() throws Exception {
        // Only this test switches to FFMainActivity; signed out, VK reports USER_CANCELLED rather
        // than the generic error the Twitter test gets.
        SdkUnity.setActivity(Robolectric.buildActivity(FFMainActivity.class).setup().get());
        sdk.login(5, false);
        JSONObject signedOut = onLogin();
        assertEquals(SessionState.CLOSED_WITH_ERROR.getValue(), signedOut.getInt("status"));
        assertEquals((int) ErrorCode2.USER_CANCELLED.getCode(), signedOut.getInt("errCode"));

        // Signing in to VK gives the second attempt a token, which must then resolve on the server
        // to the reported openID.
        VKID.signIn(new AccessToken("vk-token", 4242, 0));
        sdk.login(5, false);
        JSONObject signedIn = onLogin();
        assertEquals(SessionState.TOKEN_AVAILABLE.getValue(), signedIn.getInt("status"));
        assertEquals(5, signedIn.getInt("platform"));
        assertEquals(signedIn.getString("openID"), get("/oauth/token/inspect?token=" + signedIn.getString("accessToken")).getString("open_id"));
    }

    @Test
    public void aLoginKeepingTheSessionWithNoneEndsInTheError() throws Exception {
        // Asking to keep the session right after setUp finds none, because setUp cleared the token
        // cache and logged out, so the answer is SESSION_NOT_INITIALIZED.
        sdk.login(4, true);
        JSONObject result = onLogin();

        assertEquals(SessionState.CLOSED_WITH_ERROR.getValue(), result.getInt("status"));
        assertEquals((int) ErrorCode2.SESSION_NOT_INITIALIZED.getCode(), result.getInt("errCode"));
    }

    @Test
    public void logoutClearsTheStoredSession() throws Exception {
        sdk.login(4, false);
        onLogin();
        // getLoginRecord holds the platform of the last successful login (4 here), and logout
        // resets it to 0.
        assertEquals(4, sdk.getLoginRecord());

        sdk.logout();
        shadowOf(Looper.getMainLooper()).idle();

        // Once logout has run on the main looper, TokenCache.load finds nothing and returns null.
        assertNull(new TokenCache(activity).load());
        assertEquals(0, sdk.getLoginRecord());
    }

    @Test
    public void aRestartRestoresTheSavedSession() throws Exception {
        sdk.login(4, false);
        String token = onLogin().getString("accessToken");

        // the process starts again: no session in memory, the saved token on disk
        SdkFacade.setActiveSession(null);
        // A fresh SdkUnity reads the saved login record (4) after init, and login(4, true) must
        // hand back the same access token instead of fetching a new one.
        SdkUnity restarted = new SdkUnity();
        restarted.init("10001", "local-app-key", "local-push-key", false);
        assertEquals(4, restarted.getLoginRecord());
        restarted.login(4, true);

        JSONObject result = onLogin();
        assertEquals(SessionState.TOKEN_AVAILABLE.getValue(), result.getInt("status"));
        assertEquals(token, result.getString("accessToken"));
    }

    @Test
    public void aTokenTheServerNoLongerTakesIsRefreshed() throws Exception {
        sdk.login(4, false);
        String token = onLogin().getString("accessToken");
        get("/oauth/logout?access_token=" + token);

        // The server has logged the old token out, so the kept-session login cannot reuse it; it
        // still succeeds with a different token whose openID matches on inspection.
        sdk.login(4, true);
        JSONObject result = onLogin();

        assertEquals(SessionState.TOKEN_AVAILABLE.getValue(), result.getInt("status"));
        assertNotEquals(token, result.getString("accessToken"));
        assertEquals(result.getString("openID"), get("/oauth/token/inspect?token=" + result.getString("accessToken")).getString("open_id"));
    }

    @Test
    public void aWrongGuestSecretMapsToInvalidGrant() throws Exception {
        sdk.login(4, false);
        onLogin();
        // The guest user id is kept from the first login and saved again with a wrong secret,
        // which the server rejects; that surfaces as ACCESS_TOKEN_INVALID_GRANT.
        String uid = AccountCredentialCache.getInstance().getUserId();
        sdk.logout();
        shadowOf(Looper.getMainLooper()).idle();
        AccountCredentialCache.getInstance().save(uid, "not-the-secret");

        sdk.login(4, false);
        JSONObject result = onLogin();

        assertEquals(SessionState.CLOSED_WITH_ERROR.getValue(), result.getInt("status"));
        assertEquals((int) ErrorCode2.ACCESS_TOKEN_INVALID_GRANT.getCode(), result.getInt("errCode"));
    }

    @Test
    public void anUnknownServerErrorIsAGuestLoginErrorAndForgetsTheGuest() throws Exception {
        // A user id the server never issued makes the guest login fail with ERROR_GUEST_LOGIN.
        AccountCredentialCache.getInstance().save("424242", "secret");

        sdk.login(4, false);
        JSONObject result = onLogin();

        assertEquals((int) ErrorCode2.ERROR_GUEST_LOGIN.getCode(), result.getInt("errCode"));
        // The cache is checked 200 ms after the message, so forgetting the guest may finish after
        // OnLogin is sent.
        Thread.sleep(200);
        assertNull(AccountCredentialCache.getInstance().getUserId());
    }
}
