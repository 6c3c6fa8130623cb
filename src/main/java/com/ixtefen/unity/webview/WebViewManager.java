/*
 * Routes a Unity game's web view calls and its activity lifecycle to one WebViewApi held in a
 * static field. That field starts as the shared UnityWebViewActivityProxy and can be swapped for a
 * WebViewContainer laid over the game activity. onActivityCreate must run before any of the
 * Unity-facing calls, because those use api without a null check; the lifecycle hooks and
 * setUnityMessenger do check for null. The messenger is kept in its own static field so that
 * whichever api is current, including one made later by setSeparateActivity, receives it.
 */
package com.ixtefen.unity.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.webview.model.NavigationState;
import app.webview2.UnityWebViewActivityProxy;
import app.webview2.WebViewApi;
import app.webview2.WebViewChromeClient;
import app.webview2.WebViewContainer;

/**
 * The web view plugin as the game sees it: the game activity passes its lifecycle here, and Unity
 * calls the static methods below, which go to the proxy of UnityWebViewActivity, or, after
 * setSeparateActivity(false), to a WebViewContainer over the game activity itself. Messages that
 * belong to no view go to the GameObject named gameObjectName.
 */
public final class WebViewManager {
    /**
     * Public and mutable: sendUnityMessage reads it on every call, so changing it redirects every
     * later message.
     */
    public static String gameObjectName = "WebViewManager";
    private static String nameInJavaScript = "Unity";
    private static boolean sendConsoleMessagesToUnity = false;
    /**
     * May be set before or after onActivityCreate; while it is null, sendUnityMessage drops
     * messages.
     */
    private static IUnityMessenger messenger;
    /**
     * Null until onActivityCreate; the lifecycle hooks guard against that, but the Unity calls
     * below do not.
     */
    private static WebViewApi api;
    private static Activity activity;
    /**
     * Bound to the main looper, so RunOnUiThread posts to the UI thread whatever thread it is
     * called from.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void onActivityCreate(Activity gameActivity) {
        // The proxy is static and reused across activity recreations; only the first create makes
        // one.
        if (UnityWebViewActivityProxy.instance == null) {
            UnityWebViewActivityProxy.instance = new UnityWebViewActivityProxy();
        }
        activity = gameActivity;
        // Every create returns api to the proxy, even after setSeparateActivity(false), and then
        // attaches it to the new activity with the current messenger, which may still be null.
        api = UnityWebViewActivityProxy.instance;
        api.attach(activity);
        api.setMessenger(messenger);
    }

    /** Chooses where the views show: their own activity (the default) or a layout over the game's. */
    public static void setSeparateActivity(boolean separate) {
        // Nothing happens when the request matches the current kind, e.g.
        // setSeparateActivity(true) while api is the proxy; api and activity must already be set
        // by onActivityCreate.
        if (separate == (api instanceof UnityWebViewActivityProxy)) return;
        // The old api's views are cleared before the switch, so open views do not carry over to
        // the new one.
        api.clearAll();
        // Going back to separate reuses the single proxy, while each switch to the layout makes a
        // fresh WebViewContainer.
        api = separate ? UnityWebViewActivityProxy.instance : new WebViewContainer();
        api.attach(activity);
        api.setMessenger(messenger);
    }

    public static void setUnityMessenger(IUnityMessenger unityMessenger) {
        messenger = unityMessenger;
        // Also pushed to the current api, so a messenger set after onActivityCreate still reaches
        // it.
        if (api != null) api.setMessenger(unityMessenger);
    }

    public static void onActivityStart(Activity activity) {
        if (api != null) api.onStart();
    }

    public static void onActivityResume(Activity activity) {
        if (api != null) api.onResume();
    }

    public static void onActivityPause(Activity activity) {
        if (api != null) api.onPause();
    }

    public static void onActivityStop(Activity activity) {
        if (api != null) api.onStop();
    }

    public static void onActivityDestroy(Activity activity) {
        // Only clears the views; api, activity and the static proxy stay for the next
        // onActivityCreate.
        if (api != null) api.clearAll();
    }

    /** The file chooser a page opened (8226) gets the picked files. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every other request code is ignored here.
        if (requestCode == 8226) WebViewChromeClient.handleFileChooserResult(resultCode, data);
    }

    /** The page's camera and microphone requests (8227) get their answer; the game activity passes it on. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every request code is passed on, and the api decides which ones it handles.
        if (api != null) api.onPermissionResult(requestCode, permissions, grantResults);
    }

    /** Whether a page's full-screen video shows over the game; only views in the game's own layout can. */
    public static boolean isShowingCustomView() {
        // Only a WebViewContainer exposes its states, so while the proxy is current this is always
        // false.
        if (!(api instanceof WebViewContainer)) return false;
        // True as soon as one state has a handle with customViewShown set; states without a handle
        // are skipped.
        for (NavigationState state : ((WebViewContainer) api).states.values()) {
            if (state.handle != null && state.handle.customViewShown) return true;
        }
        return false;
    }

    /** While the web view activity is starting or in front, the game ignores losing the window focus to it. */
    public static boolean ignoreActivityWindowFocusChanged() {
        // False before the first onActivityCreate; after that it is true for any status but 1,
        // whether or not the proxy is the current api.
        return UnityWebViewActivityProxy.instance != null && UnityWebViewActivityProxy.instance.status != 1;
    }

    public static String getNameInJavaScript() {
        return nameInJavaScript;
    }

    public static void setNameInJavaScript(String name) {
        nameInJavaScript = name;
    }

    public static boolean getSendConsoleMessagesToUnity() {
        return sendConsoleMessagesToUnity;
    }

    public static void setSendConsoleMessagesToUnity(boolean send) {
        sendConsoleMessagesToUnity = send;
    }

    public static void RunOnUiThread(Runnable runnable) {
        // Returns at once; the runnable runs later on the main thread, in the order of posting.
        handler.post(runnable);
    }

    public static void sendUnityMessage(String method, String data) {
        // Silently dropped while no messenger is set.
        if (messenger != null) messenger.Send(gameObjectName, method, data);
    }

    public static void sendMessage(String method, String data) {
        sendUnityMessage(method, data);
    }

    // The calls Unity makes; each name is the proxy's, the action it sends is in the comment.

    public static int addWebView(String url, float x, float y, float width, float height, String optionsJson) {
        // Like every call below, this needs onActivityCreate first, because api is null before it.
        return api.addWebView(url, x, y, width, height, optionsJson); // open
    }

    public static void resetWebView(int id) {
        api.resetWebView(id); // close
    }

    public static void closeWebView(int id) {
        api.closeWebView(id); // hide
    }

    public static void focusWebView(int id) {
        api.focusWebView(id); // show
    }

    public static void showWebView(int id) {
        api.showWebView(id); // reload
    }

    public static void evaluateJavaScript(int id, String url) {
        api.evaluateJavaScript(id, url); // redirect_to
    }

    public static void bringToFront(int id) {
        api.bringToFront(id); // go_backward
    }

    public static void reloadWebView(int id) {
        api.reloadWebView(id); // go_forward
    }

    public static void stopLoading(int id) {
        api.stopLoading(id); // can_go_backward
    }

    public static void setVisible(int id) {
        api.setVisible(id); // can_go_forward
    }

    public static void postMessage(int id, String code, String callback, String requestId) {
        api.postMessage(id, code, callback, requestId); // run_javascript
    }

    public static void destroyWebView(int id) {
        api.destroyWebView(id); // get_ua
    }

    public static void setUserAgent(int id, String ua) {
        api.setUserAgent(id, ua); // set_ua
    }

    public static void enableWebView(int id) {
        api.enableWebView(id); // fetch_webview_url
    }

    public static boolean canHandle(int id, String fileName) {
        return api.canHandle(id, fileName); // capture_screenshot
    }

    public static void destroy() {
        api.destroy(); // clear_all
    }

    public static void pause() {
        api.pause(); // test
    }

    public static void clearAll() {
        api.clearAll(); // close_all, then the receivers go
    }

    public static boolean setOption(String name, boolean value) {
        return api.setOption(name, value);
    }

    public static String getUrl(int id) {
        return api.getUrl(id);
    }

    public static boolean isLoading(int id) {
        return api.isLoading(id);
    }

    public static boolean isVisible(int id) {
        return api.isVisible(id);
    }

    public static double getProgress(int id) {
        return api.getProgress(id);
    }
}
