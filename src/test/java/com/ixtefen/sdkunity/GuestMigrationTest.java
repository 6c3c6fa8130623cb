/*
 * Drives guest backup, migration, reset and autosave through SdkUnity under Robolectric. A test
 * server, a launcher that runs started activities and a document tree that answers the folder
 * picker stand behind it. setUp initializes the bridge for app 10001 and resets to a fresh
 * install, then each test makes a call and reads the reply Unity gets through next. Results are
 * the "result" field of the reply body: 0 when the action was done, 2 after a denied picker, 3 for
 * an exception.
 */
package com.ixtefen.sdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalsabex.sdk.account.AccountAuthenticatorService;
import com.zalsabex.sdk.account.MigrateGuestActivity;
import com.zalsabex.sdk.cache.AccountCredentialCache;
import com.zalsabex.sdk.cache.TokenCache;

import host.DocumentTree;
import host.Launcher;
import server.StandInServer;
import storage.GuestCache;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Guest backup, migration and reset through the Unity bridge, with the user's storage and folder picker. */
@RunWith(RobolectricTestRunner.class)
public class GuestMigrationTest {
    private Activity activity;
    private SdkUnity sdk;

    @Before
    public void setUp() throws Exception {
        String server = StandInServer.start().url();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        SdkUnity.setActivity(activity);
        sdk = new SdkUnity();
        sdk.init("10001", "local-app-key", "local-push-key", false);
        // Points all later requests at the test server.
        SdkUnity.setOverrideRootUrl(server);
        freshInstall();
        UnityPlayer.messages.clear();
    }

    /** No guest, no session and no folder granted, as on a fresh install. */
    private void freshInstall() {
        new TokenCache(activity).clearAll();
        GuestCache.getInstance(activity).clear();
        sdk.logout();
        shadowOf(Looper.getMainLooper()).idle();
        // Walks a copy, so releasing a grant does not change the list being iterated; every folder
        // grant is dropped, read and write.
        for (UriPermission p : new ArrayList<>(activity.getContentResolver().getPersistedUriPermissions())) {
            activity.getContentResolver().releasePersistableUriPermission(p.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // Clears the preferences MigrateGuestActivity keeps under its class name.
        activity.getSharedPreferences(MigrateGuestActivity.class.getSimpleName(), 0).edit().clear().commit();
    }

    /** Runs the activities the call started, as the user answers them, and returns the next message to Unity. */
    private String[] next() throws Exception {
        // Each round starts pending activities, runs the main looper, then lets the picker deliver
        // its answers, so a flow that opens several screens moves one step per round. After 500
        // rounds with no message the test fails.
        for (int i = 0; i < 500; i++) {
            Launcher.startActivities();
            shadowOf(Looper.getMainLooper()).idle();
            DocumentTree.returnResults();
            synchronized (UnityPlayer.messages) {
                // The split keeps at most three parts, so a body containing a pipe stays whole:
                // index 1 is the method and index 2 the JSON body.
                if (!UnityPlayer.messages.isEmpty()) return UnityPlayer.messages.remove(0).split("\\|", 3);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no message to Unity");
    }

    private String guestLogin() throws Exception {
        sdk.login(4, false);
        String[] message = next();
        assertEquals("OnLogin", message[1]);
        return new JSONObject(message[2]).getString("openID");
    }

    private int result(String method) throws Exception {
        String[] message = next();
        assertEquals(method, message[1]);
        return new JSONObject(message[2]).getInt("result");
    }

    @Test
    public void backupWritesTheGuestIntoThePickedFolder() throws Exception {
        DocumentTree.install(true);
        guestLogin();
        sdk.backupGuest();

        assertEquals(0, result("OnBackupGuestResult"));
        // files() lists "name: content". The file is named after app id 10001 and holds the
        // guest's uid and pwd under guest_account_info.
        JSONObject saved = new JSONObject(DocumentTree.files().replaceFirst("^guest10001\\.dat: ", "")).getJSONObject("guest_account_info");
        assertEquals(AccountCredentialCache.getInstance().getUserId(), saved.getString("uid"));
        assertEquals(AccountCredentialCache.getInstance().getSessionId(), saved.getString("pwd"));
    }

    @Test
    public void migrationOnAFreshInstallLogsInAsTheBackedUpGuest() throws Exception {
        DocumentTree.install(true);
        String openId = guestLogin();
        sdk.backupGuest();
        assertEquals(0, result("OnBackupGuestResult"));

        freshInstall();
        // needGuestMigration must report true once the local guest is gone, and migrating must
        // bring back the same open id.
        assertTrue(sdk.needGuestMigration());
        sdk.migrateGuest();
        assertEquals(0, result("OnMigrateGuestResult"));
        assertEquals(openId, guestLogin());

        freshInstall();
        assertNotEquals(openId, guestLogin()); // without the migration a new guest is registered
    }

    @Test
    public void resetClearsTheGuestFromTheFolder() throws Exception {
        DocumentTree.install(true);
        guestLogin();
        sdk.backupGuest();
        assertEquals(0, result("OnBackupGuestResult"));

        new Login(sdk).resetGuest();

        assertEquals(0, result("OnResetGuestResult"));
        // Reset keeps the file but empties its guest_account_info object.
        assertEquals("guest10001.dat: {\"guest_account_info\":{}}", DocumentTree.files());
    }

    @Test
    public void theDefaultAppsGuestFileIsFoundByItsName() throws Exception {
        // With application id meta-data 100006 the file is plain guest.dat, with no id in its
        // name.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putInt("com.zalsabex.sdk.ApplicationId", 100006);
        DocumentTree.install(true);
        guestLogin();
        sdk.backupGuest();
        assertEquals(0, result("OnBackupGuestResult"));

        new Login(sdk).resetGuest();

        assertEquals(0, result("OnResetGuestResult"));
        assertEquals("guest.dat: {\"guest_account_info\":{}}", DocumentTree.files());
    }

    @Test
    public void aDeniedPickerEndsInNoPermission() throws Exception {
        DocumentTree.install(false);
        guestLogin();
        sdk.backupGuest();
        assertEquals(2, result("OnBackupGuestResult"));
        // Autosave and reset never ask: without a granted folder they end in no permission too.
        sdk.autosaveGuest();
        assertEquals(2, result("OnAutosaveGuestResult"));
        // Neither call wrote anything to the folder.
        assertEquals("", DocumentTree.files());
    }

    @Test
    public void aResultWithoutTheExtraIsAnException() throws Exception {
        // A canceled result for request 4001 with no intent is still reported, as
        // OnResetGuestResult with result 3.
        SdkUnity.onActivityResult(activity, 4001, Activity.RESULT_CANCELED, null);
        String[] message = next();
        assertEquals("OnResetGuestResult", message[1]);
        assertEquals("{\"result\":3,\"msg\":\"reset returned null\"}", message[2]);

        // With the extras present, the result and message come from KEY_SAF_PERMISSION_RET and
        // KEY_SAF_EXCEPTION.
        SdkUnity.onActivityResult(activity, 1001, Activity.RESULT_OK,
                new Intent().putExtra("KEY_SAF_PERMISSION_RET", 3).putExtra("KEY_SAF_EXCEPTION", "migrate: broken"));
        message = next();
        assertEquals("{\"result\":3,\"msg\":\"migrate: broken\"}", message[2]);
    }

    @Test
    public void bindingTheServiceReturnsTheAuthenticator() throws Exception {
        AccountAuthenticatorService service = Robolectric.setupService(AccountAuthenticatorService.class);
        // Binding with the authenticator action returns a binder that answers to the
        // IAccountAuthenticator interface.
        assertEquals("android.accounts.IAccountAuthenticator",
                service.onBind(new Intent("android.accounts.AccountAuthenticator")).getInterfaceDescriptor());
    }
}
