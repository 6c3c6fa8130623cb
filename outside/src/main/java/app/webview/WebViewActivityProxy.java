/*
 * Forwards web view commands from the host activity to a separate UnityWebViewActivity and keeps
 * each web view's WebViewState locally. Most public methods build a PendingRequest from an action
 * string and a Bundle and pass it to dispatch. dispatch switches on
 * DecrementUtil.decrement(status). One case launches the web view activity for launch requests,
 * two cases queue requests (logged as queued for starting and queued for finishing), and one case
 * broadcasts them as intents to the app's own package. Launching sets status to 2, and markReady
 * records the activity's pid, sets status 3 and drains the queue. attach must run first, because
 * dispatch drops every request while no activity is set.
 */
package app.webview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixtefen.unity.webview.IUnityMessenger;
import com.ixtefen.unity.webview.UnityWebViewActivity;
import com.ixtefen.unity.webview.WebViewManager;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import model.ConsoleMessage;
import model.FileChooserRequest;
import model.WebViewState;

public final class WebViewActivityProxy implements WebViewController {
    /**
     * Maps each broadcast action to its receiver; attach registers them all and onPause
     * unregisters them.
     */
    public final ReceiverRegistry receivers = new ReceiverRegistry(this);
    public final Gson gson = new Gson();
    public static volatile WebViewActivityProxy instance;
    /**
     * Web view id to local state, guarded by its own monitor, which is taken after this object's
     * lock wherever both are held.
     */
    public volatile HashMap<Integer, WebViewState> webViewStates = new HashMap();
    public IUnityMessenger messenger;
    // 1 = not started, 2 = starting, 3 = ready, 4 = finishing
    public volatile int status = 1;
    /**
     * Pid of the web view activity's process; 0 means none is known, and markReady only sets it
     * while it is 0.
     */
    public volatile int activityPid = 0;
    /**
     * Requests held back by dispatch until markReady drains them in FIFO order; guarded by its own
     * monitor.
     */
    public final LinkedList<PendingRequest> pendingCommands = new LinkedList<PendingRequest>();
    public Activity activity;
    /**
     * Set by init; keeps dispatch from killing the process when the state map is empty.
     */
    public volatile boolean isTest=false;
    /**
     * Last id handed out; addWebView increments it under this object's lock, so the first id is 1.
     */
    public volatile int nextWebViewId = 0;
    /**
     * Cached reflective handle shared by all instances, looked up lazily by setUseStartStop.
     */
    public static volatile Method setStartStopMethod;
    public static Handler mainHandler = null;
    /**
     * Turns on logging across this class and is passed to the web view activity as debug_log.
     */
    public static boolean debugLog = false;
    /**
     * Passed along as content_debugging in every intent sent.
     */
    public static volatile boolean contentDebugging = false;

    /**
     * Set by release so an empty state map does not trigger the process kill in dispatch.
     */
    public boolean isClearingAll = false;
    /**
     * Lazily creates one Handler on the main looper; synchronized so concurrent callers get the
     * same instance.
     */
    public static synchronized Handler getMainHandler() {
        if(mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    @Override
    public int addWebView(String url, float x, float y, float width, float height, String settingsJson) {
        // Without an attached activity no request can be sent, so -1 signals failure.
        if(this.activity==null) return -1;

        int webViewId = -1;
        // Ids come from the counter under the lock, so concurrent calls never share one.
        synchronized(this) {
            this.nextWebViewId+=1;
            webViewId = nextWebViewId;
        }

        final WebViewState webViewState = new WebViewState();
        webViewState.url = url;
        webViewState.active = true;
        WebViewSettings settings;
        // A null or empty settings string falls back to default WebViewSettings.
        if(settingsJson != null && settingsJson.length() > 0) {
            settings = (WebViewSettings)this.gson.fromJson(settingsJson, WebViewSettings.class);
        } else {
            settings = new WebViewSettings();
        }
        webViewState.extraLog = settings.ExtraLog;
        webViewState.gameObjectName = settings.UnitySendMessageGameObjectName;
        // A deferred web view starts with pendingDisplay set.
        if(settings.DeferredDisplay) {
            webViewState.deferredDisplay = true;
            webViewState.pendingDisplay = true;
        }

        ConsoleMessage msg = new ConsoleMessage(webViewId);
        msg.webViewId = webViewId;
        msg.url = url;
        msg.x = x; msg.y = y; msg.width = width; msg.height = height;
        msg.jsObjectName = WebViewManager.getNameInJavaScript();
        msg.scaling = settings.Scaling;
        msg.useCookie = settings.UseCookie;
        msg.deferredDisplay = settings.DeferredDisplay;
        msg.extraLog = settings.ExtraLog;
        msg.autoPlayMedia = settings.AutoPlayMedia;
        msg.hardwareAcceleration = settings.HardwareAcceleration;
        msg.gameObjectName = settings.UnitySendMessageGameObjectName;
        Bundle args = new Bundle();
        args.putParcelable("web_view_parameters", msg);

        // launch is true, so this request may start the web view activity; its state is stored by
        // dispatch, not here.
        PendingRequest req = new PendingRequest(webViewId,"open", args, true);
        req.state = webViewState;
        dispatch(req);
        // The id is returned at once, even though the open may still sit in the queue.
        return webViewId;
    }

    @Override
    public void attach(Activity activity) {
        this.activity = activity;
        if(this.activity!=null) {
            Set<String> actions = this.receivers.keySet();

            for(String action : actions) {
                // API 26 and up use the registerReceiver overload that takes a flags argument.
                if (Build.VERSION.SDK_INT >= 26) {
                    this.activity.registerReceiver((BroadcastReceiver) this.receivers.get(action), new IntentFilter(action), 4);
                } else {
                    this.activity.registerReceiver((BroadcastReceiver) this.receivers.get(action), new IntentFilter(action));
                }
            }
        }
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public void clear() {
    }

    @Override
    public void closeWebView(int webViewId) {
        this.sendCommand(webViewId, "close");
    }

    @Override
    public void destroyWebView(int webViewId) {
        this.sendCommand(webViewId, "can_go_forward");
    }

    @Override
    public void evaluateScript(int webViewId, String ua) {
        Bundle args = new Bundle();
        args.putInt("web_view_id", webViewId);
        args.putString("ua", ua);
        PendingRequest req = new PendingRequest(webViewId, "set_ua", args, false);
        this.dispatch(req);
    }

    @Override
    public void flush() {
    }

    @Override
    public void focusWebView(int webViewId) {
        this.sendCommand(webViewId, "go_forward");
    }

    @Override
    public double getProgress(int webViewId) {
        WebViewState state = this.getWebViewState(webViewId);
        // -1.0 marks an unknown id.
        return state != null?state.progress:-1.0D;
    }

    @Override
    public String getUrl(int webViewId) {
        WebViewState state = this.getWebViewState(webViewId);
        return state != null?state.url:"";
    }

    @Override
    public void hideWebViewAll() {
        // Id -1 addresses no single web view; for close_all, dispatch clears all local states.
        PendingRequest req = new PendingRequest(-1, "close_all", null, false);
        this.dispatch(req);
    }

    @Override
    public void init() {
        // Test mode keeps dispatch from killing the web view process when no states remain.
        isTest = true;
        PendingRequest req = new PendingRequest(-1, "test", null, true);
        this.dispatch(req);
    }

    @Override
    public boolean isAttached(int webViewId) {
        WebViewState state = this.getWebViewState(webViewId);
        // Attached means a state exists and is not hidden.
        return state != null?!state.hidden:false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public boolean isReady() {
        // True when dispatch would queue a request for starting (1) or broadcast it (2).
        int ordinal = DecrementUtil.decrement(this.status);
        return ordinal == 1 || ordinal == 2;
    }

    @Override
    public boolean isVisible(int webViewId) {
        WebViewState state = this.getWebViewState(webViewId);
        return state != null?state.visible:false;
    }

    @Override
    public boolean loadUrl(int webViewId, String fileName) {
        // A null or empty file name sends nothing and returns false.
        if(fileName != null && fileName.length() > 0) {
            Bundle args = new Bundle();
            args.putInt("web_view_id", webViewId);
            args.putString("file_name", fileName);
            PendingRequest req = new PendingRequest(webViewId, "capture_screenshot", args, false);
            this.dispatch(req);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        if(debugLog)
            Log.i("UWVActivityProxy", "UnityPlayerActivity.onDestroy()!!!");
        // With no attached activity there are no registered receivers to remove, so nothing is
        // done.
        if(this.activity != null) {
            Set<String> actions = this.receivers.keySet();
            Iterator<String> actionItr = actions.iterator();

            while(actionItr.hasNext()) {
                String action = actionItr.next();
                this.activity.unregisterReceiver((BroadcastReceiver) this.receivers.get(action));
            }

            // Sent before activity is cleared, because dispatch drops every request once activity
            // is null.
            this.hideWebViewAll();
            this.activity = null;
            this.messenger = null;
        }
    }

    @Override
    public void onResume() {    }

    @Override
    public void removeWebView(int webViewId) {
        this.sendCommand(webViewId, "go_backward");
    }

    @Override
    public void reset() {
        this.onPause();
    }

    @Override
    public void scrollToTop(int webViewId) {
        this.sendCommand(webViewId, "reload");
    }

    @Override
    public void setBackgroundTransparent(int webViewId) {
        this.sendCommand(webViewId, "fetch_webview_url");
    }


    @Override
    public void setLayout(int webViewId, String code, String callback, String id) {
        // The script, callback and id travel in a FileChooserRequest parcelable under
        // javascript_invoke.
        FileChooserRequest request = new FileChooserRequest();
        request.webViewId = webViewId;
        request.code = code;
        request.callback = callback;
        request.id = id;
        Bundle args = new Bundle();
        args.putParcelable("javascript_invoke", request);
        PendingRequest req = new PendingRequest(webViewId, "run_javascript", args, false);
        this.dispatch(req);
    }

    @Override
    public void setMessenger(IUnityMessenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public void setTitle(int webViewId, String redirectUrl) {
        Bundle args = new Bundle();
        args.putInt("web_view_id", webViewId);
        args.putString("redirect_url", redirectUrl);
        PendingRequest req = new PendingRequest(webViewId, "redirect_to", args, false);
        this.dispatch(req);
    }

    @Override
    public void setVisible(int webViewId) {
        WebViewState state = this.getWebViewState(webViewId);
        if(state != null) {
            // The local flag changes before the show command, so isAttached reports true at once
            // even if the command is queued.
            state.hidden = false;
            this.putState(webViewId, state);
        }
        this.sendCommand(webViewId, "show");
    }

    @Override
    public void show(int webViewId) {
        this.sendCommand(webViewId, "get_ua");
    }

    @Override
    public void showWebViewAll() {
    }

    @Override
    public void release() {
        // Stops dispatch from killing the web view process when its state map is empty.
        isClearingAll = true;
        PendingRequest req = new PendingRequest(-1, "clear_all", null, true);
        this.dispatch(req);
    }

    @Override
    public void reset(int webViewId) {
        this.sendCommand(webViewId, "can_go_backward");
    }

    @Override
    public void stop(int webViewId) {
        WebViewState state = this.getWebViewState(webViewId);
        if(state != null) {
            // hidden is set before the hide command, so isAttached reports false at once.
            state.hidden = true;
            this.putState(webViewId, state);
        }
        this.sendCommand(webViewId, "hide");
    }

    @Override
    public void stopAll() {
    }

    /**
     * Only logs each id with its URL when debugLog is on; it sends no intent.
     */
    public void broadcastStates() {
        if(debugLog) {
            synchronized (this.webViewStates) {
                Set<Integer> ids = this.webViewStates.keySet();
                Iterator<Integer> idItr = ids.iterator();

                while(idItr.hasNext()) {
                    Integer webViewId = idItr.next();
                    String url = this.webViewStates.get(webViewId) != null ? this.webViewStates.get(webViewId).url : "null";
                    Log.i("UWVActivityProxy", "broadcasting to present: web view id " + webViewId + ", status " + url);
                }
            }
        }
    }

    /**
     * Takes this object's lock and then the map's, in the same order as the other state accessors.
     */
    public synchronized void clearStates() {
        synchronized(this.webViewStates) {
            this.webViewStates.clear();
        }
    }


    public synchronized WebViewState getWebViewState(int webViewId) {
        synchronized(this.webViewStates) {
            return (WebViewState)this.webViewStates.get(webViewId);
        }
    }

    public synchronized void putState(int webViewId, WebViewState state) {
        synchronized(this.webViewStates) {
            // A null state removes the entry; for an absent id it does nothing.
            if(state == null) {
                if(this.webViewStates.containsKey(webViewId)) {
                    this.webViewStates.remove(webViewId);
                }
            } else {
                this.webViewStates.put(webViewId, state);
            }
        }
    }

    /**
     * Logs the action, the launch flag and every extra, only when debugLog is on.
     */
    public static void logCommand(String label, PendingRequest request) {
        if(debugLog) {
            Log.i("UWVActivityProxy", label + ": action " + request.action + ", launch " + request.launch);
            if(request.extras != null) {
                BaseBundle extras = request.extras;
                Set keys = extras.keySet();
                Iterator keyItr = keys.iterator();

                while(keyItr.hasNext()) {
                    String key = (String)keyItr.next();
                    Log.i("UWVActivityProxy", String.format("%s: %s %s", new Object[]{label, key, extras.get(key)}));
                }
            }
        }

    }

    public static void logIntentExtras(String label, Intent intent) {
        if(debugLog) {
            Log.i("UWVActivityProxy", label + ": action " + intent.getAction());
            Bundle extras = intent.getExtras();
            if(extras != null) {
                Set keys = extras.keySet();
                Iterator keyItr = keys.iterator();

                while(keyItr.hasNext()) {
                    String key = (String)keyItr.next();
                    Log.i("UWVActivityProxy", String.format("%s: %s %s", new Object[]{label, key, extras.get(key)}));
                }
            }
        }

    }

    /**
     * Routes a request by the value DecrementUtil.decrement returns for status. All of this runs
     * under this object's lock, so status changes and queueing stay in step. A null request or a
     * missing activity is dropped.
     */
    public void dispatch(PendingRequest request) {
        synchronized(this) {
            if(this.activity==null || request==null) return;

            if(debugLog)
                Log.i("UWVActivityProxy", "_sendIntentToWebViewActivity: status: " + StatusNames.nameOf(this.status));

            int status = DecrementUtil.decrement(this.status);
            switch(status){
                // Logged as queued for starting: held until markReady drains the queue.
                case 1:
                    synchronized(this.pendingCommands) {
                        logCommand("queued for starting", request);
                        this.pendingCommands.addLast(request);
                    }
                    break;

                // Before broadcasting, local state is updated: close_all clears every state, close
                // removes one, and open stores the request's state.
                case 2:
                    byte action = -1;
                    // The hashCode switch is only a shortcut; equals decides the match, and an
                    // unmatched action leaves action at -1 so no state changes.
                    switch(request.action.hashCode()) {
                        case 3417674:
                            if(request.action.equals("open"))
                                action = 2;
                            break;
                        case 94756344:
                            if(request.action.equals("close"))
                                action = 1;
                            break;
                        case -482161958:
                            if(request.action.equals("close_all"))
                                action = 0;
                    }

                    switch(action) {
                        case 0:
                            this.clearStates();
                            break;
                        case 1:
                            this.putState(request.webViewId, null);
                            break;
                        case 2:
                            this.putState(request.webViewId, request.state);
                    }

                    // With no web views left, the web view activity's process is killed
                    if(this.webViewStates.isEmpty() && !isTest && !isClearingAll) {

                        // Example: closing the last web view removes its state and empties the
                        // map. With a known pid the process is killed, status is set to 4 and a
                        // ProcessQueueTask is posted, and the close itself is not broadcast. With
                        // pid 0 the request is simply not sent.
                        if(this.activityPid != 0) {
                            if(debugLog)
                                Log.i("UWVActivityProxy", "empty killing process: " + this.activityPid);

                            android.os.Process.killProcess(this.activityPid);
                            this.activityPid = 0;

                            this.status = 4;
                            setUseStartStop(false);
                            this.resetActivityPid();
                        }
                    } else {
                        // Cases 0 to 4 only add a state log before falling through to default, so
                        // every action, known or not, is broadcast.
                        status = -1;
                        switch(request.action) {
                            case "open":
                                status = 0;
                                break;
                            case "test":
                                status = 2;
                                break;
                            case "clear_all":
                                status = 4;
                                break;
                            case "close":
                                status = 1;
                                break;
                            case "close_all":
                                status = 3;
                        }
                        switch(status) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                this.broadcastStates();
                            default:
                                // The broadcast is limited to this app's package and carries the
                                // debug flags, the current pid and the request's extras.
                                Intent intent = new Intent(request.action);
                                intent.setPackage(this.activity.getApplicationContext().getPackageName());
                                intent.putExtra("debug_log", debugLog);
                                intent.putExtra("content_debugging", contentDebugging);
                                intent.putExtra("activity_pid", this.activityPid);
                                if(request.extras != null) {
                                    intent.putExtras(request.extras);
                                }

                                logIntentExtras("broadcasting", intent);
                                this.activity.sendBroadcast(intent);
                        }
                    }
                    break;

                // Logged as queued for finishing; held in the same queue as requests made during
                // start-up.
                case 3:
                    synchronized(this.pendingCommands) {
                        logCommand("queued for finishing", request);
                        this.pendingCommands.addLast(request);
                    }
                    break;

                // Only launch requests start the web view activity; any other request is dropped
                // here.
                case 0:
                    if (request.launch) {
                        // An open stores its state here, because this path does not reach the
                        // state updates of the broadcast case.
                        if (request.action.hashCode() == 3417674 && request.action.equals("open"))
                            this.putState(request.webViewId, request.state);

                        Intent intent = new Intent(this.activity, UnityWebViewActivity.class);
                        intent.setPackage(this.activity.getPackageName());
                        intent.setAction(request.action);
                        intent.putExtra("debug_log", debugLog);
                        intent.putExtra("content_debugging", contentDebugging);
                        if (request.extras != null)
                            intent.putExtras(request.extras);

                        // Start-stop mode is switched on in the host before launching; status 2
                        // stays until markReady sets 3 and drains the queued requests.
                        this.setUseStartStop(true);
                        this.status = 2;
                        if (debugLog)
                            Log.i("UWVActivityProxy", "launch setting status to " + StatusNames.nameOf(this.status));

                        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_NO_ANIMATION
                        intent.setFlags(67174400);
                        logIntentExtras("starting", intent);
                        this.activity.startActivity(intent);
                        // Zero resources disable the transition animation.
                        this.activity.overridePendingTransition(0, 0);
                    }
            }
        }
    }

    /**
     * Does nothing without an activity; otherwise it clears the pid and posts a ProcessQueueTask
     * to the main thread after 200 ms.
     */
    public void resetActivityPid() {
        synchronized (this) {
            if(this.activity == null){
                return;
            }

            this.activityPid = 0;
            getMainHandler().postDelayed(new ProcessQueueTask(this), 200L);
        }
    }

    /**
     * Sends a command that needs only the id; launch is false, so it cannot start the web view
     * activity.
     */
    public synchronized void sendCommand(int webViewId, String command) {
        Bundle args = new Bundle();
        args.putInt("web_view_id", webViewId);
        PendingRequest req = new PendingRequest(webViewId,command, args, false);
        this.dispatch(req);
    }

    /**
     * Called with the web view activity's pid; the first pid is kept until it is reset to 0.
     */
    public static void markReady(WebViewActivityProxy activity, int pid) {
        synchronized(activity) {
            if(activity.activity == null){
                return;
            }

            if(activity.activityPid == 0) {
                activity.activityPid = pid;
            }

            activity.status = 3;
            if(debugLog)
                Log.i("UWVActivityProxy", "ready setting status to " + StatusNames.nameOf(activity.status));

            synchronized(activity.pendingCommands) {
                // Draining stops if a dispatched request changes status (the kill sets 4, for
                // example), leaving the rest queued; dispatch re-enters both locks on this thread.
                while(!activity.pendingCommands.isEmpty() && activity.status == 3) {
                    PendingRequest request = (PendingRequest)activity.pendingCommands.pollFirst();
                    logCommand("processing starting queue", request);
                    activity.dispatch(request);
                }
            }
        }
    }

    // Calls setUseStartStopInsteadOfPauseResume on the host activity if it has one
    public void setUseStartStop(boolean value) {
        if(this.activity != null) {
            try {
                // Double-checked lookup: the Method is found once, from the first activity's
                // class, and reused for later activities.
                if(setStartStopMethod == null) {
                    Class activityClass = this.activity.getClass();
                    synchronized(WebViewActivityProxy.class) {
                        if(setStartStopMethod == null) {
                            setStartStopMethod = activityClass.getMethod("setUseStartStopInsteadOfPauseResume", new Class[]{Boolean.TYPE});
                        }
                    }
                }

                if(setStartStopMethod != null) {
                    setStartStopMethod.invoke(this.activity, new Object[]{Boolean.valueOf(value)});
                } else if(debugLog) {
                    Log.w("UWVActivityProxy", "setUseStartStopInsteadOfPauseResume method not found");
                }
            } catch (Exception e) {
                if(debugLog) {
                    Log.w("UWVActivityProxy", "Failed to call setUseStartStopInsteadOfPauseResume via reflection: " + e.getMessage());
                }
            }

        }
    }
}
