/*
 * Exercises the FFAPI bridge that answers Unity calls inside a launched host. Answers go to Unity
 * as messages of the form object|method|payload, collected in UnityPlayer.messages. setUp names
 * the receiving object FFMain and clears that list. Many answers and dialogs are posted to the
 * main looper, so the helpers idle it before reading. The tests cover deep links, permission
 * dialogs, broadcasts, cached pushes, album picks, storage, clipboard, display modes, advertising
 * id and in-app review.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import host.Device;
import host.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class FFAPITest {
    @Before
    public void setUp() {
        UnityHost.launch();
        FFAPI.setUnitySendMessageGameObjectName("FFMain");
        UnityPlayer.messages.clear();
    }

    private AlertDialog dialog() {
        // The dialog is shown from a posted task, so the looper must run before the latest dialog
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String last() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first so that posted messages are already in the list, then takes the newest one.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void aLinkAndANotificationsExtrasReachOpenedWith() {
        // Launching with a VIEW link plus extras lets the activity capture both, so getOpenedWith
        // holds the extras under Params, along with the notify type and the Url.
        Robolectric.buildActivity(FFMainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ffgame://e?id=1"))
                .putExtra("FreeFireNotifyType", 3).putExtra("campaign", "spring")).setup();
        String openedWith = FFAPI.getOpenedWith();
        assertTrue(openedWith.contains("\"campaign\":\"spring\""));
        // The link's '=' is matched here in its JSON unicode-escaped form.
        assertTrue(openedWith.endsWith("},\"NotifyType\":3,\"Url\":\"ffgame://e?id\\u003d1\"}"));
        FFAPI.clearOpenedWith();
        // Once cleared, the state is an empty Params object, NotifyType -1 and an empty Url.
        assertEquals("{\"Params\":{},\"NotifyType\":-1,\"Url\":\"\"}", FFAPI.getOpenedWith());
    }

    @Test
    public void theGrantResultsGoToUnity() {
        // A result of -1 is the platform's denied value; the payload maps each permission to its
        // result under the request code.
        FFAPI.MainActivity.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals("FFMain|onRequestPermissionsResult|{\"RequestCode\":7,\"Results\":{\"android.permission.CAMERA\":-1}}", last());
    }

    @Test
    public void aPermissionWithoutRationaleIsDeclinedWithoutADialog() {
        // SEND_SMS gets no rationale here, so the negative callback fires at once with the tag and
        // no dialog is built.
        FFAPI.showRequestPermissionRationaleAlertDialog(Manifest.permission.SEND_SMS, true, "sms", true);
        assertEquals("FFMain|onAlertDialogNegativeButtonClick|sms", last());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void aManualRationaleAsksYesOrNoInItsCriticalWords() {
        // With both flags true, the dialog offers Allow and Quit, and clicking Quit sends the
        // negative callback with the tag mic.
        FFAPI.showRequestPermissionRationaleAlertDialog(Manifest.permission.RECORD_AUDIO, true, "mic", true);
        AlertDialog dialog = dialog();
        assertEquals("Allow", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Quit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("FFMain|onAlertDialogNegativeButtonClick|mic", last());
    }

    @Test
    public void anUnmanualRationaleOnlyAcknowledges() {
        // With both flags false, only an OK button shows and the negative button is hidden.
        FFAPI.showRequestPermissionRationaleAlertDialog(Manifest.permission.CAMERA, false, "cam", false);
        AlertDialog dialog = dialog();
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("FFMain|onAlertDialogPositiveButtonClick|cam", last());
    }

    @Test
    public void theSettingsDialogNamesThePermissionOrOffersLater() {
        // With the last flag false the negative button reads Later; with it true the message
        // begins by saying what to turn on.
        FFAPI.showGotoApplicationDetailsSettingsAlertDialog(Manifest.permission.CAMERA, "s", false);
        assertEquals("Later", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        FFAPI.showGotoApplicationDetailsSettingsAlertDialog(Manifest.permission.CAMERA, "s", true);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Turn on "));
    }

    @Test
    public void aBroadcastCarriesTheJsonExtras() {
        String[] got = new String[1];
        // The receiver is registered as not exported, so only broadcasts from inside the app reach
        // it.
        FFAPI.MainActivity.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                got[0] = intent.getStringExtra("k");
            }
        }, new IntentFilter("ff.TEST"), Context.RECEIVER_NOT_EXPORTED);
        // Each key of the JSON object arrives as a string extra of the same name, and delivery
        // waits for the looper to run.
        FFAPI.sendBroadcast(null, "ff.TEST", "{\"k\":\"v\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("v", got[0]);
    }

    @Test
    public void pushesAreCachedUntilWipedById() {
        for (String id : new String[]{"m1", "m2"}) {
            // Each start delivers a push carrying its own message id, which the service caches.
            Robolectric.buildService(FFFirebaseMessagingService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("google.message_id", id)).create().startCommand(0, 1);
        }
        FFAPI.wipeCachedFcmRmtMsgs(new String[]{"m1"});
        String cached = FFAPI.getCachedFcmRmtMsgs();
        assertTrue(cached.contains("m2"));
        assertFalse(cached.contains("m1"));
        // With caching off and the cache wiped, the later push m3 is not stored, so the getter
        // returns null.
        FFAPI.cacheFcmRmtMsgs(false);
        FFAPI.wipeAllCachedFcmRmtMsgs();
        Robolectric.buildService(FFFirebaseMessagingService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "m3")).create().startCommand(0, 1);
        assertNull(FFAPI.getCachedFcmRmtMsgs());
    }

    @Test
    public void anAlbumPickIsAnsweredOnceAndWithoutAPickerAtOnce() {
        // The test device has no picker, so the request is answered at once with an empty path.
        FFAPI.selectImageFromAlbum();
        assertEquals("FFMain|OnSelectedImageFromAlbum|", last());
        UnityPlayer.messages.clear();
        FFAPI.selectImageFromAlbumLegacy();
        // A second result for the same request is dropped, so only one answer reaches Unity.
        FFAPI.onActivityResult(FFAPI.REQUEST_CODE_SELECT_IMAGE_FROM_ALBUM, android.app.Activity.RESULT_CANCELED, null);
        FFAPI.onActivityResult(FFAPI.REQUEST_CODE_SELECT_IMAGE_FROM_ALBUM, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void storageAndClipboard() {
        // Free and Total must be whole numbers inside one JSON object.
        assertTrue(FFAPI.getInternalStorageDeviceSpace().matches("\\{\"Free\":\\d+,\"Total\":\\d+}"));
        FFAPI.copyStringToClipboard("l", "text");
        assertEquals("text", FFAPI.copyStringFromClipboard());
    }

    @Test
    public void theModesAtTheDisplaysResolutionGiveItsRates() {
        Display.Mode active = FFAPI.MainActivity.getDisplay().getMode();
        int w = active.getPhysicalWidth(), h = active.getPhysicalHeight();
        // Three modes share the active resolution; the fourth doubles it.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, w, h, 90f),
                new Display.Mode(2, w, h, 60f), new Display.Mode(3, w, h, 120f), new Display.Mode(4, w * 2, h * 2, 144f));
        // The count includes all four modes, but the rates list only those at the active
        // resolution, in ascending order and without the 144 Hz mode.
        assertEquals(4, FFAPI.getSupportedModeCount());
        // The active mode is expected at 60 Hz, which is the mode with id 2.
        assertEquals(60f, FFAPI.getCurrentRefreshRate(), 0f);
        assertEquals(2, FFAPI.getCurrentDisplayModeId());
        assertArrayEquals(new int[]{60, 90, 120}, FFAPI.getSupportedRefreshRates());
    }

    @Test
    public void anInstalledProvidersAdvertisingIdComesBack() {
        // Installs a provider that answers with id-1 and limited tracking on; its answer comes
        // back as a single message.
        Device.installAdvertisingIdProvider("org.example.adid", "id-1", true);
        FFAPI.getAdvertisingId();
        assertEquals("FFMain|onGetAdvertisingId|{\"AdvertisingId\":\"id-1\",\"ProviderPackageName\":\"org.example.adid\","
                + "\"IsLimitAdTrackingEnabled\":true}", last());
    }

    @Test
    public void withoutPlayStoreTheReviewRequestFails() {
        // There is no Play Store in the test device, so the review flow reports RequestFailure.
        FFAPI.doInAppReview();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last().startsWith("FFMain|onInAppReviewCallback|{\"RequestFailure\":true"));
    }
}
