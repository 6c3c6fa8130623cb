/*
 * Runs a set of WebViews, keyed by integer ids, inside one FrameLayout over the host activity.
 * Each public command is wrapped in a task object and handed to post. Post appends the task to
 * queue and drains the queue through runOnUiThread while activity is non-null, so commands issued
 * before attach keep their order and run later. The per-view NavigationState in states drives what
 * the getters report and where sendToUnity delivers messages. Layout visibility and focus are
 * recomputed after closes by scanning webViews.
 */
package app.webview2;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.webview.model.JsResponse;
import app.webview.model.NavigationState;

import com.ixtefen.unity.webview.IUnityMessenger;
import com.ixtefen.unity.webview.WebViewManager;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Shows the web views in a FrameLayout over the Unity activity itself. Each call becomes a task on
 * the UI thread; tasks wait in a queue until an activity is attached, and a flush or cache clear
 * asked for without one stays pending until UpdateTask runs.
 */
public final class WebViewContainer implements WebViewApi
{
    /**
     * The flag is static, so it applies to every container. When it is true, log prints for every
     * view and not only for secure ones.
     */
    public static boolean debugEnabled = false;

    /**
     * Read under the container's monitor by getWebView, using the ids that addWebView hands out.
     */
    public final HashMap<Integer, WebView> webViews = new HashMap<>();
    /**
     * Each entry's url names the Unity receiver in sendToUnity, and its other fields answer
     * getUrl, getProgress, isLoading and isVisible.
     */
    public final Map<Integer, NavigationState> states = new HashMap<>();
    /**
     * Guarded by its own monitor, separate from the container's. Tasks wait here while activity is
     * null.
     */
    public final LinkedList<Runnable> queue = new LinkedList<>();
    public final Gson gson = new Gson();
    /**
     * Null until attach. While it is null, post only queues tasks and addWebView returns -1.
     */
    public Activity activity;
    public FrameLayout layout;
    /**
     * Regains focus in onAllClosed and, once no view is left, in onWebViewClosed.
     */
    public View focusedView;
    /**
     * Set by clearCache so that repeated calls do not queue a second close-all task while it is
     * non-null.
     */
    public Runnable closeAllTask;
    public IUnityMessenger callback;
    /**
     * Set to true when a flush arrives without an activity; cacheClearPending works the same way
     * for a cache clear.
     */
    public boolean flushPending;
    public boolean cacheClearPending;
    /**
     * Pre-incremented under the container's monitor, so ids start at 1 and -1 remains free to mean
     * failure.
     */
    public int requestCounter = 0;

    /** Clears cookies, web storage and each view's cache; returns "true", or "false" while no activity is attached. */
    public static String clearCache(WebViewContainer c)
    {
        if (c.activity == null)
        {
            // The request is remembered for a later run instead of being dropped.
            c.cacheClearPending = true;
            return "false";
        }
        c.cacheClearPending = false;
        // The null callback means no completion notice is requested.
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
        for (WebView view : c.webViews.values())
        {
            // Passing true also drops the disk cache files, not only the in-memory cache.
            view.clearCache(true);
        }
        return "true";
    }

    public static void flushCache(WebViewContainer c)
    {
        // This one assignment both records and clears the pending flag. With no activity it
        // becomes true and nothing is flushed; a later call with an activity sets it to false and
        // flushes.
        c.flushPending = c.activity == null;
        if (!c.flushPending)
        {
            CookieManager.getInstance().flush();
        }
    }

    /** Runs the queued tasks on the UI thread once an activity is attached. */
    public static void processQueue(WebViewContainer c)
    {
        synchronized (c.queue)
        {
            // activity is checked on every turn, so detaching during a drain leaves the rest
            // queued. Tasks leave in FIFO order.
            while (c.activity != null && !c.queue.isEmpty())
            {
                // Called on the UI thread, runOnUiThread runs the task at once while the queue
                // lock is still held. Called from any other thread, it posts the task to the UI
                // thread.
                c.activity.runOnUiThread(c.queue.pollFirst());
            }
        }
    }

    public static void onAllClosed(WebViewContainer c)
    {
        updateContainerVisibility(c);
        if (c.focusedView != null)
        {
            c.focusedView.requestFocus();
        }
    }

    public static void onWebViewClosed(WebViewContainer c)
    {
        updateContainerVisibility(c);
        // Focus returns only when the last view is gone; closing one of several views leaves focus
        // where it is.
        if (c.webViews.isEmpty() && c.focusedView != null)
        {
            c.focusedView.requestFocus();
        }
    }

    /** The layout shows while any of its views does. */
    public static void updateContainerVisibility(WebViewContainer c)
    {
        // Until the layout exists there is nothing to show or hide.
        if (c.layout == null)
        {
            return;
        }
        // For example, views {1: INVISIBLE, 2: VISIBLE} give VISIBLE, and an empty map gives
        // INVISIBLE.
        int visibility = View.INVISIBLE;
        for (WebView view : c.webViews.values())
        {
            if (view.getVisibility() == View.VISIBLE)
            {
                visibility = View.VISIBLE;
            }
        }
        c.layout.setVisibility(visibility);
    }

    public static void evaluateScript(WebViewContainer c, int webViewId, String code, String callback, String requestId)
    {
        WebView view = c.getWebView(webViewId);
        // An unknown or closed id is dropped, and no result is sent back.
        if (view == null)
        {
            return;
        }
        try
        {
            view.evaluateJavascript(code, new JavaScriptResultCallback(c, callback, webViewId, requestId));
        }
        catch (Throwable e)
        {
            // Only exceptions thrown by the call itself land here. The error text, which may be
            // null, goes back as OnJavaScriptResult so that the caller's callback still fires.
            c.logError(webViewId, "@runJavaScript()", e);
            c.sendResult(webViewId, e.getMessage(), callback, requestId);
        }
    }

    public static void sendJsResult(WebViewContainer c, int webViewId, String code, String callback, String requestId)
    {
        // Evaluation goes through the queue, so it runs on the UI thread after any earlier
        // commands.
        c.post(new EvaluateScriptTask(c, webViewId, code, callback, requestId));
    }

    public final void post(Runnable task)
    {
        synchronized (queue)
        {
            // The task is appended before the drain, so a task posted during another drain still
            // waits behind the earlier ones.
            queue.addLast(task);
        }
        processQueue(this);
    }

    /**
     * Synchronized on the container, while queue has its own lock, so the two never block each
     * other.
     */
    public final synchronized NavigationState getState(int webViewId)
    {
        return states.get(webViewId);
    }

    public final synchronized WebView getWebView(int webViewId)
    {
        return webViews.get(webViewId);
    }

    @Override public final boolean isFlushPending()
    {
        return flushPending;
    }

    @Override public final boolean isCacheClearPending()
    {
        return cacheClearPending;
    }

    /** Sends to the GameObject named by the view's state. */
    public final void sendToUnity(int webViewId, String method, String data)
    {
        NavigationState state = getState(webViewId);
        // The message is silently dropped when there is no state, when url is null or empty, or
        // before setMessenger has run.
        if (state != null && state.url != null && state.url.length() > 0 && callback != null)
        {
            callback.Send(state.url, method, data);
        }
    }

    public final void sendMessage(int webViewId, String method, String data)
    {
        sendToUnity(webViewId, method, data);
    }

    public final void sendResult(int webViewId, String method, String data)
    {
        sendToUnity(webViewId, method, data);
    }

    /** A failed script's answer: "OnJavaScriptResult" with the error. */
    public final void sendResult(int webViewId, String error, String callback, String requestId)
    {
        JsResponse response = new JsResponse();
        response.error = error;
        response.callback = callback;
        response.id = requestId;
        // Gson leaves out null fields by default, so a null error produces JSON without an error
        // key.
        sendToUnity(webViewId, "OnJavaScriptResult", gson.toJson(response));
    }

    public final void log(int webViewId, String message)
    {
        NavigationState state = getState(webViewId);
        // && binds tighter than ||, so the line prints when debugging is on, or when the view's
        // state exists and is secure.
        if (debugEnabled || state != null && state.secure)
        {
            Log.i("UWVContainer", "[" + webViewId + "] " + message);
        }
    }

    public final void logInfo(int webViewId, String message)
    {
        // Info passes through log's filter, while the warnings and errors below are always
        // written.
        log(webViewId, message);
    }

    public final void logWarning(int webViewId, String message, Throwable e)
    {
        Log.w("UWVContainer", "[" + webViewId + "] " + message, e);
    }

    public final void logError(int webViewId, String message, Throwable e)
    {
        Log.e("UWVContainer", "[" + webViewId + "] " + message, e);
    }

    public final void reportError(int webViewId, String message, Throwable e)
    {
        logError(webViewId, message, e);
    }

    @Override public final void attach(Activity act)
    {
        // activity is set before posting, so the first post drains at once. Tasks queued earlier
        // run first, then the layout task, then UpdateTask.
        activity = act;
        // Attaching null only clears activity, so later commands wait in queue.
        if (act != null)
        {
            post(new WebViewLayoutTask(this));
            post(new UpdateTask(this));
        }
    }

    @Override public final void setMessenger(IUnityMessenger msg)
    {
        callback = msg;
    }

    @Override public final void onPermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only results for request code 8227 are forwarded, and every state with a handle receives
        // the same arrays.
        if (requestCode == 8227)
        {
            for (NavigationState state : states.values())
            {
                if (state.handle != null)
                {
                    state.handle.handlePermissionResults(permissions, grantResults);
                }
            }
        }
    }

    @Override public final boolean isInitialized()
    {
        return activity != null;
    }

    @Override public final void onStart()
    {
        post(new ResumeWebViewsTask(this));
    }

    @Override public final void onStop()
    {
        post(new PauseWebViewsTask(this));
    }

    @Override public final void onResume()
    {
        post(new UpdateTask(this));
    }

    @Override public final void onPause()
    {
    }

    @Override public final void resume()
    {
    }

    /** The cookie self-test: whether the cookie store can be had. */
    @Override public final void pause()
    {
        boolean success = false;
        try
        {
            CookieManager.getInstance();
            // success is set only if getInstance returns without throwing; any Throwable leaves it
            // false.
            success = true;
        }
        catch (Throwable e)
        {
            // ignored
        }
        // The boolean is sent as the text "true" or "false".
        WebViewManager.sendUnityMessage("testResult", success + "");
    }

    @Override public final void destroy()
    {
        post(new ClearCacheTask(this));
    }

    @Override public final void flush()
    {
        post(new SetupTask(this));
    }

    @Override public final void clearCache()
    {
        // Once closeAllTask exists, later calls queue only the DestroyWebViewsTask.
        if (closeAllTask == null)
        {
            closeAllTask = new CloseAllRunnable(this);
            post(closeAllTask);
        }
        post(new DestroyWebViewsTask(this));
    }

    @Override public final void clearAll()
    {
        clearCache();
    }

    @Override public final boolean setOption(String name, boolean value)
    {
        // Every option name is refused and the value is ignored.
        return false;
    }

    @Override public final int addWebView(String url, float x, float y, float width, float height, String optionsJson)
    {
        if (activity == null)
        {
            // Nothing is queued, and no id is used up.
            return -1;
        }
        int webViewId;
        synchronized (this)
        {
            webViewId = ++requestCounter;
        }
        // The id is returned at once, before the queued task has opened the view.
        post(new OpenWebViewTask(this, webViewId, optionsJson, x, y, width, height, url));
        return webViewId;
    }

    @Override public final boolean canHandle(int webViewId, String fileName)
    {
        // A null or empty name is refused before anything is queued. Otherwise, true means only
        // that the capture task was queued.
        if (fileName == null || fileName.length() == 0)
        {
            return false;
        }
        post(new CaptureScreenshotTask(this, webViewId, fileName));
        return true;
    }

    @Override public final void resetWebView(int webViewId)
    {
        post(new CloseWebViewTask(this, webViewId));
    }

    @Override public final void closeWebView(int webViewId)
    {
        post(new HideTask(this, webViewId));
    }

    @Override public final void focusWebView(int webViewId)
    {
        post(new ShowTask(this, webViewId));
    }

    @Override public final void showWebView(int webViewId)
    {
        post(new ReloadRunnable(this, webViewId));
    }

    @Override public final void evaluateJavaScript(int webViewId, String url)
    {
        post(new RedirectRunnable(this, webViewId, url));
    }

    @Override public final void bringToFront(int webViewId)
    {
        post(new GoBackTask(this, webViewId));
    }

    @Override public final void reloadWebView(int webViewId)
    {
        post(new GoForwardTask(this, webViewId));
    }

    @Override public final void stopLoading(int webViewId)
    {
        post(new CanGoBackRunnable(this, webViewId));
    }

    @Override public final void setVisible(int webViewId)
    {
        post(new CanGoForwardTask(this, webViewId));
    }

    @Override public final void destroyWebView(int webViewId)
    {
        post(new UserAgentTask(this, webViewId));
    }

    @Override public final void setUserAgent(int webViewId, String value)
    {
        post(new SetUserAgentTask(this, webViewId, value));
    }

    @Override public final void enableWebView(int webViewId)
    {
        post(new FetchUrlTask(this, webViewId));
    }

    @Override public final void postMessage(int webViewId, String code, String callback, String id)
    {
        // Routed through sendJsResult, so the code waits in the queue like any other command.
        sendJsResult(this, webViewId, code, callback, id);
    }

    @Override public final String getUrl(int webViewId)
    {
        NavigationState state = getState(webViewId);
        // An unknown id yields an empty string.
        return state != null ? state.title : "";
    }

    @Override public final boolean isLoading(int webViewId)
    {
        NavigationState state = getState(webViewId);
        // An unknown id gives false here and in isVisible.
        return state != null && !state.cancelled;
    }

    @Override public final double getProgress(int webViewId)
    {
        NavigationState state = getState(webViewId);
        // -1.0 marks an unknown id and is kept apart from real progress values.
        return state != null ? state.progress : -1.0;
    }

    @Override public final boolean isVisible(int webViewId)
    {
        NavigationState state = getState(webViewId);
        return state != null && state.paused;
    }
}
