/*
 * Drives WebViewManager with setSeparateActivity(false), so the web views live in a layout inside
 * the game activity instead of in a web view activity of their own. Calls are checked through the
 * lines they add to UnityPlayer.messages, each being object name, method and payload joined by
 * '|', where the object name comes from UnitySendMessageGameObjectName in the options JSON.
 * Results appear only after idle() has advanced the main looper, so each step is followed by it
 * before messages are checked. The last test builds a WebViewContainer directly to show what
 * happens to calls made before any activity is attached.
 */
package com.ixtefen.unity.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import app.webview2.UnityWebViewActivityProxy;
import app.webview2.WebViewContainer;

import com.soldanor.freefireth.FFMainActivity;
import com.soldanor.freefireth.UnityMessenger;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import server.StandInServer;

/** The web views in a layout over the game activity, as Unity drives them through WebViewManager. */
@RunWith(RobolectricTestRunner.class)
public class WebViewContainerTest {
    /**
     * Names Web as the game object every reply goes to, hence the "Web|" prefix in the assertions.
     */
    private static final String OPTIONS = "{\"UnitySendMessageGameObjectName\":\"Web\"}";
    private String server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start().url();
        // Clears the static proxy and the message list so that ids and messages from an earlier
        // test do not leak into this one.
        UnityWebViewActivityProxy.instance = null;
        UnityPlayer.messages.clear();
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The game activity registers with WebViewManager before any view is added; without one,
        // addWebView returns -1, as WebViewManagerTest's last test shows.
        WebViewManager.onActivityCreate(game);
        WebViewManager.setUnityMessenger(UnityMessenger.getInstance());
        WebViewManager.setSeparateActivity(false);
    }

    private static void idle() {
        // Advances the main looper by 300 ms of virtual time, running whatever the web views have
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void opensOverTheGameRunsJavaScriptAndCloses() {
        // Once loaded, the page posts its message query value, hi, to Unity as
        // OnJavaScriptPostMessage.
        int id = WebViewManager.addWebView(server + "/webview/page?message=hi", 0, 0, 1, 0.5f, OPTIONS);
        idle();
        assertTrue(UnityPlayer.messages.contains("Web|OnJavaScriptPostMessage|hi"));
        assertEquals(server + "/webview/page?message=hi", WebViewManager.getUrl(id));
        // The expression runs in the page, where message holds hi, so message.length reports the
        // value 2, wrapped with the id r1 and the callback name given here.
        WebViewManager.postMessage(id, "message.length", "OnResult", "r1");
        idle();
        assertTrue(UnityPlayer.messages.contains("Web|OnJavaScriptResult|{\"id\":\"r1\",\"callback\":\"OnResult\",\"value\":\"2\"}"));
        // evaluateJavaScript is handed a second page's URL, and the CanGoBackwardResult true seen
        // after the next idle shows the first page is now in the history.
        WebViewManager.evaluateJavaScript(id, server + "/webview/other");
        WebViewManager.stopLoading(id);
        idle();
        assertTrue(UnityPlayer.messages.contains("Web|CanGoBackwardResult|true"));
        // After closeWebView, isLoading reads false, and once resetWebView has run, the view's URL
        // reads back empty.
        WebViewManager.closeWebView(id);
        idle();
        assertFalse(WebViewManager.isLoading(id));
        WebViewManager.resetWebView(id);
        idle();
        assertEquals("", WebViewManager.getUrl(id));
    }

    @Test
    public void clearsTheCacheAndTestsCookies() {
        // destroy answers OnClearCache true and pause answers testResult true; both are checked
        // only after idle, in no fixed order.
        WebViewManager.destroy();
        WebViewManager.pause();
        idle();
        assertTrue(UnityPlayer.messages.contains("WebViewManager|OnClearCache|true"));
        assertTrue(UnityPlayer.messages.contains("WebViewManager|testResult|true"));
    }

    private static WebView findWebView(View view) {
        // Depth-first search of the view tree; the loop's instanceof test keeps non-groups from
        // being cast, so a leaf that is not a WebView yields null.
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aPageGetsTheMicrophoneOnceThePlayerAllowsItInTheGameActivity() {
        // A second game activity, built after setUp's; the web view is looked for in this
        // activity's window, so the layout must have gone to this newest activity.
        FFMainActivity game = Robolectric.buildActivity(FFMainActivity.class).setup().get();
        WebViewManager.setSeparateActivity(false);
        WebViewManager.addWebView(server, 0, 0, 1, 1, "{\"UnitySendMessageGameObjectName\":\"Web\",\"AllowAudioCapture\":true}");
        idle();
        // A one-slot array lets the anonymous request record grant or deny, since it can only
        // capture effectively final locals.
        String[] answer = new String[1];
        shadowOf(findWebView(game.getWindow().getDecorView())).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(server); }
            @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = String.join(",", resources); }
            @Override public void deny() { answer[0] = "denied"; }
        });
        // The page's audio request becomes a RECORD_AUDIO request to the activity, and the grant
        // reaches the page only through onRequestPermissionsResult with code 8227.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(game).getLastRequestedPermission().requestedPermissions);
        game.onRequestPermissionsResult(8227, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, answer[0]);
    }

    @Test
    public void withoutAnActivityRequestsWaitUntilOneIsAttached() {
        // With no activity attached, addWebView returns -1 at once while destroy waits alone in
        // the queue; attach replays it, which shows as OnClearCache, and leaves the layout
        // invisible.
        WebViewContainer container = new WebViewContainer();
        container.setMessenger(UnityMessenger.getInstance());
        assertEquals(-1, container.addWebView(server, 0, 0, 1, 1, OPTIONS));
        container.destroy();
        idle();
        assertEquals(1, container.queue.size());
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        container.attach(game);
        idle();
        assertTrue(container.queue.isEmpty());
        assertEquals(View.INVISIBLE, container.layout.getVisibility());
        assertTrue(UnityPlayer.messages.contains("WebViewManager|OnClearCache|true"));
    }
}
