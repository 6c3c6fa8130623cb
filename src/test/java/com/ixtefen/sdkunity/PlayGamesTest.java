/*
 * Checks the Play Games paths of SdkUnity, which answer as Unity messages, and the achievement
 * calls of PGS, which answer through an ICallback. setUp signs PlayGames out with a null player
 * and registers two achievements. It then installs a callback that appends every answer's JSON to
 * results in arrival order. result idles the main looper before taking the oldest entry, so a test
 * must read each answer in the order its calls were made. The SDK logs in against the local server
 * StandInServer starts, which session reads and writes rely on.
 */
package com.ixtefen.sdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.PlayGames;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalsabex.sdk.SessionState;
import com.zalsabex.sdk.cache.TokenCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** Play Games sessions through the Unity bridge and achievements through PGS, on the Play Games stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    private Activity activity;
    private SdkUnity sdk;
    private final List<String> results = new ArrayList<>();
    private PGS pgs;

    @Before
    public void setUp() throws Exception {
        String server = StandInServer.start().url();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        SdkUnity.setActivity(activity);
        sdk = new SdkUnity();
        sdk.init("10001", "local-app-key", "local-push-key", false);
        SdkUnity.setOverrideRootUrl(server);
        new TokenCache(activity).clearAll();
        sdk.logout();
        // Signing in with null gives the signed-out state that the first assertions of several
        // tests rely on.
        PlayGames.signIn(null);
        PlayGames.addAchievement("first-match", "First match", 0);
        // The load assertions find these in registration order: first-match at index 0,
        // ten-matches at index 1.
        PlayGames.addAchievement("ten-matches", "Ten matches", 10);
        pgs = new PGS();
        pgs.setCallback(new PGS.ICallback() {
            // Every callback feeds the same list, and the id passed with each call is never
            // checked.
            public void onShowAchievements(long id, String json) { results.add(json); }
            public void onLoadAchievements(long id, String json) { results.add(json); }
            public void onIncrementAchievementImmediate(long id, String json) { results.add(json); }
            public void onUnlockAchievementImmediate(long id, String json) { results.add(json); }
            public void onRevealAchievementImmediate(long id, String json) { results.add(json); }
            public void onSetAchievementStepsImmediate(long id, String json) { results.add(json); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared after idling, so messages from the setup logout cannot be mistaken for a test's
        // answers.
        UnityPlayer.messages.clear();
    }

    /** The next message to Unity for the method. */
    private String next(String method) throws Exception {
        return host.UnityMessages.next(method);
    }

    private JSONObject result() throws Exception {
        // Idling first lets callbacks posted to the main looper run; remove(0) throws if no answer
        // has arrived.
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(results.remove(0));
    }

    @Test
    public void signInAnswersWhetherAPlayerIsSignedInAndTheirId() throws Exception {
        sdk.signInPGS();
        // Answers are plain strings: "false" or "true" for sign-in, and an empty player id while
        // signed out.
        assertEquals("false", next("OnSignedInPGS"));
        sdk.getCurrentPGSPlayerId();
        assertEquals("", next("OnGetCurrentPGSPlayerId"));

        PlayGames.signIn("player-1");
        sdk.signInPGS();
        assertEquals("true", next("OnSignedInPGS"));
        sdk.getAuthStatusInPGS();
        assertEquals("true", next("OnRecvAuthStatusInPGS"));
        sdk.getCurrentPGSPlayerId();
        assertEquals("player-1", next("OnGetCurrentPGSPlayerId"));
    }

    @Test
    public void aWrittenSessionIsReadBackAndOpened() throws Exception {
        PlayGames.signIn("player-1");
        sdk.login(4, false);
        // The openID of this login is what the later read must bring back.
        String openId = new JSONObject(next("OnLogin")).getString("openID");

        sdk.writeSessionToPGS();
        // A successful write answers "0"; after logout the read restores a session with
        // TOKEN_AVAILABLE and the same openID.
        assertEquals("0", next("OnWriteSessionToPGS"));
        sdk.logout();
        sdk.readSessionFromPGS();

        JSONObject read = new JSONObject(next("OnReadSessionFromPGS"));
        assertEquals(SessionState.TOKEN_AVAILABLE.getValue(), read.getInt("status"));
        assertEquals(openId, read.getString("openID"));
    }

    @Test
    public void aSignedOutPlayerHasNoSession() throws Exception {
        sdk.writeSessionToPGS();
        // Signed out, the write answers an empty string and the read answers "failure".
        assertEquals("", next("OnWriteSessionToPGS"));
        sdk.readSessionFromPGS();
        assertEquals("failure", next("OnReadSessionFromPGS"));
        // Signed in, but nothing was stored under the player's recall id: the server has no token.
        PlayGames.signIn("player-2");
        sdk.readSessionFromPGS();
        assertEquals("failure", next("OnReadSessionFromPGS"));
    }

    @Test
    public void unlockedAndIncrementedAchievementsShowInTheNextLoad() throws Exception {
        PlayGames.signIn("player-1");
        // Unlocking reports isUnlocked true. Incrementing ten-matches by 4 leaves it locked. The
        // plain increment returns null and adds no callback answer, so the next result is the
        // load's.
        pgs.unlockAchievementImmediate(1, "first-match");
        assertTrue(result().getBoolean("isUnlocked"));
        pgs.incrementAchievementImmediate(2, "ten-matches", 4);
        assertFalse(result().getBoolean("isUnlocked"));
        assertEquals(null, pgs.incrementAchievement("ten-matches", 2));

        pgs.loadAchievements(3, true);
        JSONArray loaded = result().getJSONArray("achievements");
        // first-match, unlocked above, has state 0, while ten-matches has 4 + 2 = 6 current steps
        // and state 1.
        assertEquals(0, loaded.getJSONObject(0).getInt("state"));
        assertEquals(6, loaded.getJSONObject(1).getInt("currentSteps"));
        assertEquals(1, loaded.getJSONObject(1).getInt("state"));
    }

    @Test
    public void aSignedOutPlayerAndAFailedTaskAreReportedAsFailures() throws Exception {
        // A signed-out load fails with a fixed message; once signed in, setting steps on an id
        // that was never registered fails and echoes that id back.
        pgs.loadAchievements(1, false);
        JSONObject signedOut = result();
        assertFalse(signedOut.getBoolean("success"));
        assertEquals("The player is not signed in", signedOut.getString("errorMessage"));

        PlayGames.signIn("player-1");
        pgs.setAchievementStepsImmediate(2, "no-such-achievement", 3);
        JSONObject failed = result();
        assertFalse(failed.getBoolean("success"));
        assertEquals("no-such-achievement", failed.getString("achievementId"));
    }
}
