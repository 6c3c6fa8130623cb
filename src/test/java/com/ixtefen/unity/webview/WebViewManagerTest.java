/*
 * Drives WebViewManager in its default mode, where UnityWebViewActivityProxy asks Android to start
 * UnityWebViewActivity and holds requests until that activity runs. start() plays Android's part
 * by building the activity from the next started intent and idling the looper, and most tests call
 * it right after addWebView. The tests check the proxy's numeric status at each step: 2 while
 * waiting for the activity, 3 once it runs, 4 after the last view is reset and its process killed,
 * and 1 after the activity shuts down. Results reach Unity as object|method|payload lines in
 * UnityPlayer.messages, read with sent() or a substring search.
 */
package com.ixtefen.unity.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import app.webview2.UnityWebViewActivityProxy;

import com.soldanor.freefireth.UnityMessenger;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;

import server.StandInServer;

/** The web view as Unity drives it through WebViewManager, with the web view activity started as Android would. */
@RunWith(RobolectricTestRunner.class)
public class WebViewManagerTest {
    private static final String OPTIONS = "{\"UnitySendMessageGameObjectName\":\"Web\"}";
    private String server;
    /**
     * The proxy that onActivityCreate left in UnityWebViewActivityProxy.instance, kept so tests
     * can inspect its status and queue.
     */
    private UnityWebViewActivityProxy proxy;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start().url();
        UnityWebViewActivityProxy.instance = null;
        UnityPlayer.messages.clear();
        // The pid the web view activity records as activityPid and the one later checked as
        // killed; Robolectric runs everything in one process, so one fixed value covers both.
        ShadowProcess.setPid(4242);
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        WebViewManager.onActivityCreate(game);
        WebViewManager.setUnityMessenger(UnityMessenger.getInstance());
        proxy = UnityWebViewActivityProxy.instance;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Plays Android's part: starts the web view activity the proxy asked for. */
    private static UnityWebViewActivity start() {
        // Taking the intent consumes it, so a later getNextStartedActivity sees only newer starts.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        UnityWebViewActivity activity = Robolectric.buildActivity(UnityWebViewActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static boolean sent(String message) {
        // Matches whole message lines only; tests that need a prefix search messages.toString()
        // instead.
        return UnityPlayer.messages.contains(message);
    }

    @Test
    public void opensAPageThatPostsAndRunsJavaScript() {
        WebViewManager.setSendConsoleMessagesToUnity(true);
        int id = WebViewManager.addWebView(server + "/webview/page?message=hi", 0, 0, 1, 0.5f, OPTIONS);
        // Ids start at 1 because setUp cleared the static proxy.
        assertEquals(1, id);
        UnityWebViewActivity activity = start();
        assertEquals(3, proxy.status);
        assertTrue(sent("Web|OnJavaScriptPostMessage|hi"));
        // With console forwarding on, the page's console line goes to OnConsoleMessage_Android as
        // JSON; only its start, lineNumber 0 included, is matched.
        assertTrue(UnityPlayer.messages.toString().contains("OnConsoleMessage_Android|{\"lineNumber\":0,\"message\":\"page /webview/page: hi\""));
        assertEquals(1.0, WebViewManager.getProgress(id), 0);

        // The value comes back JSON-encoded inside the JSON reply: message + 42 evaluates to the
        // string hi42, which is sent as "hi42" and escaped again inside the payload.
        WebViewManager.postMessage(id, "message + (6 * 7)", "OnResult", "r1");
        idle();
        assertTrue(sent("Web|OnJavaScriptResult|{\"id\":\"r1\",\"callback\":\"OnResult\",\"value\":\"\\\"hi42\\\"\"}"));
        // An expression that cannot be evaluated, here an undefined name, reports the value null.
        WebViewManager.postMessage(id, "nothing.here", "OnResult", "r2");
        idle();
        assertTrue(sent("Web|OnJavaScriptResult|{\"id\":\"r2\",\"callback\":\"OnResult\",\"value\":\"null\"}"));
        assertEquals(View.VISIBLE, activity.webViews.get(id).getVisibility());
    }

    @Test
    public void hidesShowsAndNavigates() {
        int id = WebViewManager.addWebView(server + "/webview/a", 0, 0, 1, 1, OPTIONS);
        UnityWebViewActivity activity = start();
        WebView view = activity.webViews.get(id);
        // As the asserts show, closeWebView hides the view with GONE and isLoading then reads
        // false, while focusWebView brings back VISIBLE and true.
        WebViewManager.closeWebView(id); idle();
        assertFalse(WebViewManager.isLoading(id));
        assertEquals(View.GONE, view.getVisibility());
        WebViewManager.focusWebView(id); idle();
        assertTrue(WebViewManager.isLoading(id));
        assertEquals(View.VISIBLE, view.getVisibility());

        // evaluateJavaScript with a URL loads page b, and enableWebView then reports the current
        // URL as OnFetchWebViewURLResult.
        WebViewManager.evaluateJavaScript(id, server + "/webview/b");
        idle();
        WebViewManager.enableWebView(id); idle();
        assertTrue(sent("Web|OnFetchWebViewURLResult|" + server + "/webview/b"));
        assertEquals(server + "/webview/b", WebViewManager.getUrl(id));
        WebViewManager.stopLoading(id);
        // After stopLoading, setVisible sends both history results: going back from b to a is
        // possible, going forward is not yet.
        WebViewManager.setVisible(id); idle();
        assertTrue(sent("Web|CanGoBackwardResult|true"));
        assertTrue(sent("Web|CanGoForwardResult|false"));
        // After bringToFront, the next setVisible reports forward as possible, so the view has
        // moved back to a.
        WebViewManager.bringToFront(id); idle();
        WebViewManager.setVisible(id); idle();
        assertTrue(sent("Web|CanGoForwardResult|true"));
    }

    @Test
    public void setsAndGetsTheUserAgent() {
        int id = WebViewManager.addWebView(server, 0, 0, 1, 1, OPTIONS);
        start();
        // The agent set here is what destroyWebView reports back as OnGetUserAgentString.
        WebViewManager.setUserAgent(id, "StandIn/1.0");
        WebViewManager.destroyWebView(id); idle();
        assertTrue(sent("Web|OnGetUserAgentString|StandIn/1.0"));
    }

    @Test
    public void capturesAScreenshotInsideItsDirectoryOnly() {
        int id = WebViewManager.addWebView(server, 0, 0, 1, 0.5f, OPTIONS);
        UnityWebViewActivity activity = start();
        // canHandle with a name writes a screenshot named after it with .jpg into the activity's
        // external files directory, and returns true.
        assertTrue(WebViewManager.canHandle(id, "shot"));
        idle();
        File file = new File(activity.getExternalFilesDir(null), "shot.jpg");
        assertTrue(sent("Web|OnCaptureScreenshotSuccess|" + file.getAbsolutePath()));
        assertTrue(file.length() > 0);
        // A name that climbs out of that directory still returns true but ends in
        // OnCaptureScreenshotFailure with an empty payload; an empty name returns false.
        assertTrue(WebViewManager.canHandle(id, "../outside"));
        idle();
        assertTrue(sent("Web|OnCaptureScreenshotFailure|"));
        assertFalse(WebViewManager.canHandle(id, ""));
    }

    @Test
    public void reportsLoadErrors() {
        int id = WebViewManager.addWebView(server + "/webview/status/404", 0, 0, 1, 1, OPTIONS);
        start();
        // The 404 page still loads, and the HTTP error is reported as JSON with webViewId 1 and
        // the status code.
        assertTrue(UnityPlayer.messages.toString().contains("Web|OnReceivedHttpError|{\"webViewId\":1,\"statusCode\":404"));
        // Nothing listens on port 1, so loading it gives a network error, reported with errorCode
        // -6.
        WebViewManager.evaluateJavaScript(id, "http://127.0.0.1:1/");
        idle();
        assertTrue(UnityPlayer.messages.toString().contains("Web|OnReceivedError|{\"webViewId\":1,\"errorCode\":-6"));
    }

    @Test
    public void testsCookiesAndClearsBrowsingData() {
        // pause with no view yet still starts the web view activity, which reports testResult true
        // and leaves testMode off.
        WebViewManager.pause();
        start();
        assertTrue(sent("WebViewManager|testResult|true"));
        assertFalse(proxy.testMode);
        // destroy clears browsing data; clearingAll is back to false once the looper has idled.
        WebViewManager.destroy();
        idle();
        assertFalse(proxy.clearingAll);
    }

    @Test
    public void requestsBeforeTheActivityIsReadyWaitAndReplayInOrder() {
        // Before the activity runs, the status stays 2 and the two later calls wait in
        // pendingRequests; addWebView itself is not counted among them.
        int id = WebViewManager.addWebView(server, 0, 0, 1, 1, OPTIONS);
        assertEquals(2, proxy.status);
        WebViewManager.setUserAgent(id, "First");
        WebViewManager.destroyWebView(id);
        assertEquals(2, proxy.pendingRequests.size());
        // start() replays the queue in order, so destroyWebView reports the agent set first, and
        // the activity's pid lands in activityPid.
        start();
        assertEquals(0, proxy.pendingRequests.size());
        assertEquals(4242, proxy.activityPid);
        assertTrue(sent("Web|OnGetUserAgentString|First"));
    }

    @Test
    public void closingTheLastViewEndsTheProcessAndLaterRequestsWait() {
        int id = WebViewManager.addWebView(server, 0, 0, 1, 1, OPTIONS);
        start();
        // Resetting the only view kills the activity's process by the pid from setUp and sets the
        // status to 4.
        WebViewManager.resetWebView(id);
        assertTrue(ShadowProcess.wasKilled(4242));
        assertEquals(4, proxy.status);
        // A new view waits in the queue while the status is 4; after idle, the proxy asks again
        // for the activity with the action open, and the status returns to 2.
        WebViewManager.addWebView(server, 0, 0, 1, 1, OPTIONS);
        assertEquals(1, proxy.pendingRequests.size());
        idle();
        assertEquals(2, proxy.status);
        assertEquals("open", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void theActivityGoingAwayForcesAllClosed() {
        WebViewManager.addWebView(server, 0, 0, 1, 1, OPTIONS);
        UnityWebViewActivity activity = start();
        // The activity shutting down sends ForceCloseAll with an empty payload, sets the status to
        // 1 and drops the state of view 1.
        activity.shutdown();
        idle();
        assertTrue(sent("WebViewManager|ForceCloseAll|"));
        assertEquals(1, proxy.status);
        assertNull(proxy.getState(1));
    }

    @Test
    public void aPageGetsTheCameraOnlyOnceThePlayerAllowsIt() {
        // Video is allowed and audio is not, so a request for both asks only for CAMERA and grants
        // only video.
        int id = WebViewManager.addWebView(server, 0, 0, 1, 1, "{\"UnitySendMessageGameObjectName\":\"Web\",\"AllowVideoCapture\":true,\"AllowAudioCapture\":false}");
        UnityWebViewActivity activity = start();
        String[] answer = new String[1];
        shadowOf(activity.webViews.get(id)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(server); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = String.join(",", resources); }
            @Override public void deny() { answer[0] = "denied"; }
        });
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing is granted or denied until the player answers the permission dialog.
        assertNull(answer[0]);
        activity.onRequestPermissionsResult(8227, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, answer[0]);
    }

    @Test
    public void nothingOpensWithoutTheGameActivity() {
        // With the game activity gone, addWebView answers -1.
        WebViewManager.onActivityDestroy(null);
        assertEquals(-1, WebViewManager.addWebView(server, 0, 0, 1, 1, OPTIONS));
    }
}
