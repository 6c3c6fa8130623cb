/*
 * Drives the game-facing Share calls and direct PluginManager calls under Robolectric, and checks
 * that each ends in the Unity message or plugin result it should. setUp logs in fresh against the
 * local server from StandInServer and writes a small PNG for the image shares to use. After each
 * share, the test either reads the next Unity message and checks its JSON through flag, or builds
 * the started plugin activity and answers it through Apps, then inspects the intent that answer
 * returns. Whether Apps has installed the target package decides whether a share reports
 * APP_NOT_INSTALLED or goes ahead.
 */
package com.ixtefen.sdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.ixtefen.pay.android.ErrorCode2;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.cache.TokenCache;
import com.zalsabex.sdk.plugin.GGPluginActivity;
import com.zalsabex.sdk.plugin.PluginManager;
import com.zalsabex.sdk.plugin.PluginResult;
import com.zalsabex.sdk.plugin.impl.fb.FacebookPlugin;
import com.zalsabex.sdk.plugin.impl.tiktok.TiktokShareResponseActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import j1.b_2;
import host.Apps;
import server.StandInServer;

/** Shares as the game makes them through Share, each handed to its plugin by name and ending in its callback. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The UnityPlayerActivity built anew before every test; it is handed to SdkUnity in setUp and
     * passed to PluginManager.execute by the plugin tests.
     */
    private Activity activity;
    /**
     * Path of the 4x4 PNG in the cache directory. gameLinkAndMediaGoToThePlatformAppsSession
     * renames this file away, so the path is gone for the rest of that test.
     */
    private String picture;

    /**
     * Runs before every test, so each test starts logged in, with an empty message queue and a
     * fresh image file.
     */
    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's paths in a static cache, which would point at an earlier test's files.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection is needed; get(null) reads the static field, and
        // clearing the map in place forces each authority's paths to be rebuilt for this test's
        // activity.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // The activity has to exist before SdkUnity.setActivity and init, because both steps below
        // use it.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        SdkUnity.setActivity(activity);
        SdkUnity sdk = new SdkUnity();
        sdk.init("10001", "local-app-key", "local-push-key", false);
        // Points the SDK's root URL at the local server that StandInServer.start returns.
        SdkUnity.setOverrideRootUrl(StandInServer.start().url());
        // Clearing cached tokens and logging out means the login below starts with no stored
        // session left by an earlier test.
        new TokenCache(activity).clearAll();
        sdk.logout();
        // message() requires the next queued message to carry the expected name, so anything that
        // init or logout queued must be dropped before OnLogin is read.
        UnityPlayer.messages.clear();
        sdk.login(4, false);
        // Blocks until the login answer arrives, so every test begins with a logged-in SDK.
        message("OnLogin");
        File file = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument of 100 has no effect for PNG, which is lossless.
            // try-with-resources closes the stream before the path is stored, so the file is
            // complete before any share reads it.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        picture = file.getPath();
    }

    /** The next message to Unity, which must be the named one; its text. */
    private String message(String name) throws Exception {
        // The named-message check lives in host.UnityMessages.next, so a callback arriving under a
        // different name fails the test right here.
        return host.UnityMessages.next(name);
    }

    /**
     * Returns the flag of the named result and also checks that status agrees with it.
     */
    private int flag(String name) throws Exception {
        JSONObject result = new JSONObject(message(name));
        // status must be 0 when flag is the SUCCESS code and -1 for any other flag. For example,
        // an APP_NOT_INSTALLED flag must come with status -1.
        assertEquals(result.getInt("flag") == ErrorCode2.SUCCESS.getCode() ? 0 : -1, result.getInt("status"));
        return result.getInt("flag");
    }

    /**
     * Takes the next intent from the shadow application's queue of started activities, or null
     * when the queue is empty. Each call removes the intent it returns, so a later call sees the
     * next one.
     */
    private static Intent nextStarted() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The plugin activity the share started, once it has handed the content to the Facebook app. */
    private GGPluginActivity pluginActivity() {
        // Builds the activity from the intent the share started. This consumes that intent, so it
        // is not returned by a later nextStarted call.
        GGPluginActivity host = Robolectric.buildActivity(GGPluginActivity.class, nextStarted()).setup().get();
        // Advances the main looper by 200 ms so that work posted during setup runs before the test
        // answers the activity or reads its callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return host;
    }

    @Test
    public void facebookRequestInvitationLinkAndShareEachEndInTheirCallback() throws Exception {
        // Facebook is not installed yet. The plugin activity is still built, and only then is the
        // APP_NOT_INSTALLED callback read.
        Share.SendGameRequestToFacebookUser(42, "100200", "Join my squad", "payload");
        pluginActivity();
        assertEquals((int) ErrorCode2.APP_NOT_INSTALLED.getCode(), flag("SendGameRequestToFacebookUserCallback"));

        // Every Facebook share after this line finds the app and goes through to Apps.answer.
        Apps.install("com.facebook.katana");
        Share.SendGameRequestToFacebookUser(42, "100200", "Join my squad", "payload");
        GGPluginActivity host = pluginActivity();
        // RESULT_OK is the user finishing the share. The intent that comes back is the one the
        // plugin handed to the app, and its payload extra must match the request's.
        Intent sent = Apps.answer(host, Activity.RESULT_OK);
        assertEquals("payload", sent.getStringExtra(FacebookPlugin.EXTRA_PAYLOAD));
        assertEquals((int) ErrorCode2.SUCCESS.getCode(), flag("SendGameRequestToFacebookUserCallback"));

        Share.SendRequestInvitationToFacebook("Come and play", "Invite");
        host = pluginActivity();
        sent = Apps.answer(host, Activity.RESULT_OK);
        assertEquals("com.facebook.katana", sent.getPackage());
        // The invitation text is the message and the title joined by a newline.
        assertEquals("Come and play\nInvite", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals((int) ErrorCode2.SUCCESS.getCode(), flag("SendRequestInvitationToFacebookCallback"));
        // After delivering its callback, the plugin activity is already finishing.
        assertTrue(host.isFinishing());

        Share.SendLinkToFacebook("Title", "Description", "https://127.0.0.1/game", "https://127.0.0.1/game.png", "#game");
        host = pluginActivity();
        sent = Apps.answer(host, Activity.RESULT_OK);
        // The text joins title, description, link and hashtag with newlines; the picture URL
        // passed to the call does not appear in it.
        assertEquals("Title\nDescription\nhttps://127.0.0.1/game\n#game", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals((int) ErrorCode2.SUCCESS.getCode(), flag("SendLinkToFacebookCallback"));

        Share.ShareToFacebook("Look", "https://127.0.0.1/game", "Caption", "Name", picture, 80, null);
        host = pluginActivity();
        sent = Apps.answer(host, Activity.RESULT_OK);
        // The test expects image/jpeg even though the source file is a PNG.
        assertEquals("image/jpeg", sent.getType());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals((int) ErrorCode2.SUCCESS.getCode(), flag("ShareToFacebookCallback"));
    }

    @Test
    public void aCancelledFacebookShareEndsInUserCancelled() throws Exception {
        Apps.install("com.facebook.katana");
        // A link share with an empty picture URL and an empty hashtag.
        Share.SendLinkToFacebook("Title", "Description", "https://127.0.0.1/game", "", "");
        GGPluginActivity host = pluginActivity();
        Apps.answer(host, Activity.RESULT_CANCELED);
        // A cancelled result maps to USER_CANCELLED rather than ERROR.
        assertEquals((int) ErrorCode2.USER_CANCELLED.getCode(), flag("SendLinkToFacebookCallback"));
    }

    @Test
    public void aMissingImageEndsInTheExceptionAndNothingIsShared() throws Exception {
        // Facebook is not installed in this test, yet the answer is the exception naming the file,
        // not an APP_NOT_INSTALLED callback. The unreadable image is therefore reported before the
        // app is looked for.
        Share.ShareToFacebook("Look", "https://127.0.0.1/game", "Caption", "Name", "missing.png", 80, "");
        assertTrue(message("ShareToFacebookException").contains("missing.png"));
        // The platform-app share fails the same way on a missing image.
        Share.SendGameToSession(1, "t", "m", "l", "d", "s", "missing.png", 80);
        assertTrue(message("SendGameToSessionException").contains("missing.png"));
        // Neither failed call started any activity.
        assertEquals(null, nextStarted());
    }

    @Test
    public void aShareToThePlatformAppWithoutASessionSharesNothing() throws Exception {
        Apps.install("com.ixtefen.gas");
        // Clearing the active session is what stops these shares, because the platform app is
        // installed.
        Session.setActive(null);
        // None of the three calls starts an activity. No callback is read, so the test does not
        // depend on whether any message is queued.
        Share.SendGameToSession(1, "Title", "Message", "https://127.0.0.1/game", "Description", "Source", picture, 80);
        Share.SendLinkToSession(1, "https://127.0.0.1/game", "Source", "Message", "Description", "Look", "Title");
        Share.SendMediaToSession(1, "Message", "Source", picture);
        assertEquals(null, nextStarted());
    }

    @Test
    public void gameLinkAndMediaGoToThePlatformAppsSession() throws Exception {
        // An active session for app 10001 is the precondition for the platform-app shares below.
        Session.setActive(new Session.Builder(activity).setAppId("10001").setAppKey("local-app-key")
                .setUserType(Session.UserType.GARENA).build());
        Share.SendGameToSession(1, "Title", "Message", "https://127.0.0.1/game", "Description", "Source", picture, 80);
        // With a session but no platform app, the share ends in APP_NOT_INSTALLED.
        assertEquals((int) ErrorCode2.APP_NOT_INSTALLED.getCode(), flag("SendGameToSessionCallback"));

        Apps.install("com.ixtefen.gas");
        Share.SendGameToSession(1, "Title", "Message", "https://127.0.0.1/game", "Description", "Source", picture, 80);
        assertEquals((int) ErrorCode2.SUCCESS.getCode(), flag("SendGameToSessionCallback"));
        Intent game = nextStarted();
        assertEquals("image/*", game.getType());
        android.net.Uri shared = game.getParcelableExtra(Intent.EXTRA_STREAM);
        // Opening the shared URI through the content resolver and decoding it proves the image can
        // be reached through the provider, which relies on the FileProvider cache cleared in
        // setUp.
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(shared)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }

        Share.SendLinkToSession(1, "https://127.0.0.1/game", "Source", "Message", "Description", "Look", "Title");
        // This callback is checked by its message text rather than through flag, so its status is
        // not compared here.
        assertEquals(ErrorCode2.SUCCESS.getMessage(), new JSONObject(message("SendLinkToSessionCallback")).getString("message"));
        Intent sent = nextStarted();
        assertEquals("com.ixtefen.gas", sent.getPackage());
        assertEquals(Intent.ACTION_SEND, sent.getAction());

        File media = new File(activity.getFilesDir(), "media.png");
        // Moves the picture into the files directory. The media share of a file from there must
        // still reach the app as a content URI, not a file path.
        new File(picture).renameTo(media);
        Share.SendMediaToSession(1, "Message", "Source", media.getPath());
        assertEquals((int) ErrorCode2.SUCCESS.getCode(), flag("SendMediaToSessionCallback"));
        sent = nextStarted();
        assertEquals("image/*", sent.getType());
        assertEquals("content", ((android.net.Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void vkShareSendsTextLinkAndImageToTheVkApp() throws Exception {
        // With the VK app missing, the answer is APP_NOT_INSTALLED, even with no image path given.
        Share.ShareToVKontakte("Look", "https://127.0.0.1/game", "", 80);
        assertEquals((int) ErrorCode2.APP_NOT_INSTALLED.getCode(), flag("ShareToVkCallback"));

        Apps.install("com.vkontakte.android");
        Share.ShareToVKontakte("Look", "https://127.0.0.1/game", picture, 80);
        assertEquals((int) ErrorCode2.SUCCESS.getCode(), flag("ShareToVkCallback"));
        Intent sent = nextStarted();
        // The text is the message and the link joined by a newline, with the image attached
        // separately as a stream.
        assertEquals("Look\nhttps://127.0.0.1/game", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void tiktokVideoShareEndsInTheResultTheAppSendsBack() throws Exception {
        Share.ShareVideoToTikTok(picture);
        assertEquals((int) ErrorCode2.APP_NOT_INSTALLED.getCode(), flag("ShareVideoToTikTokCallback"));

        Apps.install("com.zhiliaoapp.musically");
        Share.ShareVideoToTikTok(picture);
        Intent sent = null;
        // The TikTok share does not start its activity before returning, so the loop idles the
        // main looper and polls up to 200 times, 10 ms apart (about 2 s). If the loop runs out,
        // sent stays null and the next line fails.
        for (int i = 0; i < 200 && sent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sent = nextStarted();
            Thread.sleep(10);
        }
        assertEquals("com.zhiliaoapp.musically", sent.getPackage());
        // Exactly one media path, the picture, is handed to the app.
        assertEquals(1, sent.getStringArrayListExtra("media_paths").size());
        // The answer is queued first; the response activity built next from the following started
        // intent delivers it.
        Apps.tiktokAnswers(-2, "cancelled");
        Robolectric.buildActivity(TiktokShareResponseActivity.class, nextStarted()).setup();
        JSONObject result = new JSONObject(message("ShareVideoToTikTokCallback"));
        assertEquals((int) ErrorCode2.ERROR.getCode(), result.getInt("flag"));
        // A non-success answer from the app becomes flag ERROR, with the app's code and text
        // joined by a colon as the message.
        assertEquals("-2:cancelled", result.getString("message"));
    }

    @Test
    public void aFriendsListPluginCallDeliversTheGroups() throws Exception {
        List<Object> results = new ArrayList<>();
        // The result comes back through results::add on a thread the test does not control.
        PluginManager.getInstance().execute(activity, "msdk.load.friendgroups.list", null, results::add);
        // Polls for up to 500 × 10 ms (about 5 s); if nothing arrives, get(0) below throws.
        for (int i = 0; i < 500 && results.isEmpty(); i++) Thread.sleep(10);
        b_2.b_3 groups = (b_2.b_3) results.get(0);
        assertEquals((int) ErrorCode2.SUCCESS.getCode(), groups.a);
        assertNotNull(groups.b);
    }

    @Test
    public void withoutASessionTheFriendGroupPluginsAnswerWithAnError() throws Exception {
        // Logging out removes the session that setUp created.
        new SdkUnity().logout();
        List<Object> results = new ArrayList<>();
        PluginManager.getInstance().execute(activity, "msdk.load.friendgroups.list", null, results::add);
        PluginManager.getInstance().execute(activity, "msdk.load.inapp.friendgroups.list", null, results::add);
        PluginManager.getInstance().execute(activity, "msdk.group.friend.info", List.of("1"), results::add);
        // Waits until all three callbacks have arrived, for up to about 5 s, before checking the
        // count.
        for (int i = 0; i < 500 && results.size() < 3; i++) Thread.sleep(10);
        assertEquals(3, results.size());
        for (Object result : results) {
            // Each result is either a b_2.b_3 or a b_2.f_2, and in both cases field a must hold
            // the UNKNOWN_ERROR code.
            assertEquals((int) ErrorCode2.UNKNOWN_ERROR.getCode(), result instanceof b_2.b_3 ? ((b_2.b_3) result).a : ((b_2.f_2) result).a);
        }
    }

    @Test
    public void anUnknownPluginNameIsAnsweredWithUnsupportedApi() {
        List<Object> results = new ArrayList<>();
        PluginManager.getInstance().execute(activity, "no.such.plugin", null, results::add);
        // results is read at once, with no wait, so an unknown name must be answered before
        // execute returns.
        assertEquals((int) ErrorCode2.UNSUPPORTED_API.getCode(), ((PluginResult) results.get(0)).flag);
    }
}
