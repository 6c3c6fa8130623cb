/*
 * Base WebChromeClient that links page requests to the hosting activity: file choosers, camera and
 * microphone permission requests, fullscreen custom views, console messages and load progress.
 * Subclasses supply the activity, video container, current WebView and NavigationState through the
 * abstract methods at the end. File choosers from every instance share one static FIFO queue and
 * are shown one at a time. Permission requests that need an OS prompt wait in
 * pendingPermissionRequests until handlePermissionResults settles them. onShowCustomView saves the
 * window state that onHideCustomView restores.
 */
package app.webview2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import app.webview.model.NavigationState;

import com.ixtefen.unity.webview.WebViewManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class WebViewChromeClient extends WebChromeClient
{
    /**
     * Static, so all instances share it. The head entry is the chooser currently on screen and
     * stays queued until its result arrives. Every access locks the list itself.
     */
    public static final LinkedList pendingFileChoosers = new LinkedList();
    public static final Gson gson = new Gson();

    /**
     * Guards onHideCustomView: hiding removes views and restores the window only after
     * onShowCustomView attached a FrameLayout.
     */
    public boolean customViewShown = false;
    /**
     * Window flags and decor system UI visibility captured in onShowCustomView before fullscreen
     * is applied, and written back by onHideCustomView.
     */
    public int savedSystemUiVisibility;
    public int savedWindowFlags;
    /**
     * Set when a native VideoView is shown fullscreen; cleared on hide.
     */
    public VideoPlayerListener videoListener;
    public CustomViewCallback customViewCallback = null;
    public FrameLayout customViewContainer       = null;

    /**
     * Permission requests waiting for OS answers; every access synchronizes on the set itself.
     */
    public final HashSet pendingPermissionRequests = new HashSet();
    public final int webViewId;

    public WebViewChromeClient(int newWebViewId)
    {
        this.webViewId = newWebViewId;
    }

    /**
     * Answers the chooser at the head of the queue with the URIs parsed from the activity result,
     * then opens the next queued chooser. With an empty queue it returns at once, so a stray
     * result is ignored. parseResult yields null for a cancelled pick, which the page receives as
     * no selection.
     */
    public static void handleFileChooserResult(int resultCode, Intent result)
    {
        synchronized (pendingFileChoosers)
        {
            if (pendingFileChoosers.isEmpty())
            {
                return;
            }

            final FileChooserState state = (FileChooserState)pendingFileChoosers.pollFirst();

            if (state != null)
            {
                // A throwing callback is swallowed so the queue still advances.
                try
                {
                    Uri[] fileChooserResult = FileChooserParams.parseResult(resultCode, result);
                    state.filePathCallback.onReceiveValue(fileChooserResult);
                }
                catch (Throwable tr)
                {
                    // ignored
                }
            }
        }

        // Called outside the lock; openNextFileChooser takes the lock again itself.
        openNextFileChooser();
    }

    /**
     * Launches the chooser at the head of the queue without removing it, so
     * handleFileChooserResult later polls that same entry. Returns false when nothing is queued.
     * If building or starting the intent throws, the head is removed, its callback gets null and
     * the next entry is tried recursively; the method then reports true whatever the retry did.
     * Example: with queue [A, B], if A fails, A gets null, B is launched and the result is true.
     */
    public static boolean openNextFileChooser()
    {
        try
        {
            synchronized (pendingFileChoosers)
            {
                if (pendingFileChoosers.isEmpty())
                {
                    return false;
                }

                // Show file picker
                final FileChooserState state = (FileChooserState)pendingFileChoosers.peekFirst();
                Intent intent = state.fileChooserParams.createIntent();
                state.holder.getActivity().startActivityForResult(intent, 8226);
                return true;
            }
        }
        catch (Throwable tr)
        {
            // picker could not be opened: answer its callback and move on to the next one
            FileChooserState failed;

            synchronized (pendingFileChoosers)
            {
                failed = (FileChooserState)pendingFileChoosers.pollFirst();
            }

            if (failed != null)
            {
                try
                {
                    failed.filePathCallback.onReceiveValue(null);
                }
                catch (Throwable ignored)
                {
                    // ignored
                }

                openNextFileChooser();
                return true;
            }
        }

        // Reached when the poll after a failure found the queue already empty.
        return false;
    }

    /**
     * Writes to the Android log only when the view's state has secure set, which OpenWebViewTask
     * copies from the ExtraLog option.
     */
    public final void logDebug(String string)
    {
        NavigationState state = getState();
        if (state != null && state.secure)
        {
            Log.i("UWVChromeClient", string);
        }
    }

    /**
     * Settles pending permission requests when OS answers arrive. Each permission/result pair
     * becomes a granted flag, where result 0 is PERMISSION_GRANTED; extra entries in the longer
     * array are ignored. Every pending request is re-examined, not only those that asked for these
     * permissions. A resource is granted when the results say so, or, if its permission is absent
     * from the results, when config allows it and the OS already holds it.
     */
    public final void handlePermissionResults(String[] lastPermissions, int[] lastGrantResults)
    {
        final Map<String, Boolean> systemPermissionResults  = new HashMap();
        for (int i = 0; i < lastPermissions.length && i < lastGrantResults.length; i++)
        {
            systemPermissionResults.put(lastPermissions[i], Boolean.valueOf(lastGrantResults[i] == 0));
        }

        logDebug(String.format("[%d] onRequestedPermission: results=%s", webViewId, systemPermissionResults.toString()));

        synchronized (pendingPermissionRequests)
        {
            requests:
            for (final Iterator iterator = pendingPermissionRequests.iterator(); iterator.hasNext();)
            {
                final PermissionRequest request = (PermissionRequest)iterator.next();

                final List grantableResources = new ArrayList();

                // Resources other than audio and video capture map to no permission and so are
                // never added to the grant list.
                for (String resource : request.getResources())
                {
                    String systemPermission = null;

                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource))
                    {
                        systemPermission = "android.permission.RECORD_AUDIO";
                    }
                    else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource))
                    {
                        systemPermission = "android.permission.CAMERA";
                    }

                    if (systemPermission != null)
                    {
                        Boolean decision = systemPermissionResults.get(systemPermission);

                        // An explicit OS answer takes precedence over the config flags: a denial
                        // drops the resource.
                        if (decision != null)
                        {
                            if (decision.booleanValue())
                            {
                                grantableResources.add(resource);
                            }
                        }
                        else
                        {
                            NavigationState state = getState();

                            // RECORD_AUDIO follows state.visible and CAMERA follows state.enabled,
                            // which OpenWebViewTask copies from AllowAudioCapture and
                            // AllowVideoCapture; without a state everything is refused.
                            boolean allowedByConfig =
                                (state == null)
                                ? false
                                : ("android.permission.RECORD_AUDIO".equals(systemPermission) ? state.visible :
                                   "android.permission.CAMERA".equals(systemPermission)       ? state.enabled :
                                   true);

                            if (allowedByConfig)
                            {
                                Activity activity = getActivity();

                                boolean grantedInOS =
                                    (activity == null)
                                    ? false
                                    : (androidx.core.content.ContextCompat.checkSelfPermission(activity, systemPermission) == PackageManager.PERMISSION_GRANTED);

                                if (!grantedInOS)
                                {
                                    // still missing from OS: keep the request pending
                                    continue requests;
                                }

                                grantableResources.add(resource);
                            }
                        }
                    }
                }

                // Removed only after every resource is decided. A config-allowed permission still
                // missing from the OS jumps past this line through the labelled continue, keeping
                // the request pending.
                iterator.remove();

                // Example: resources [audio, video] with results {RECORD_AUDIO granted, CAMERA
                // denied} grant only audio; with both denied the list is empty and the whole
                // request is denied.
                if (!grantableResources.isEmpty())
                {
                    logDebug(String.format("[%d] onRequestedPermission: grant resources=%s", webViewId, grantableResources.toString()));
                    request.grant((String[])grantableResources.toArray(new String[0]));
                }
                else
                {
                    logDebug(String.format("[%d] onRequestedPermission: deny resources=%s", webViewId, Arrays.toString(request.getResources())));
                    request.deny();
                }
            }
        }
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        if (WebViewManager.getSendConsoleMessagesToUnity())
        {
            ConsoleMessageData messageData = new ConsoleMessageData();
            messageData.message      = consoleMessage.message();
            messageData.messageLevel = consoleMessage.messageLevel().toString();
            messageData.lineNumber   = consoleMessage.lineNumber();
            messageData.sourceId     = consoleMessage.sourceId();

            String result = gson.toJson(messageData);
            sendToUnity(result);
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public final void onHideCustomView()
    {
        try
        {
            if (!customViewShown)
            {
                return;
            }

            if (customViewContainer != null)
            {
                getVideoContainer().removeView(customViewContainer);
            }

            // Cleared before the callback runs, so a callback that re-enters onHideCustomView
            // stops at the guard.
            customViewShown = false;

            // notify the stored custom view callback
            if (customViewCallback != null)
            {
                // Callbacks whose class name contains ".chromium." are not notified; the container
                // and callback references are still released below.
                if (!customViewCallback.getClass().getName().contains(".chromium."))
                {
                    customViewCallback.onCustomViewHidden();
                }
            }

            // nullifies container and callback
            customViewContainer = null;
            customViewCallback  = null;

            // nullifies video listener
            videoListener = null;

            // Writes back the values captured in onShowCustomView before it forced fullscreen and
            // keep-screen-on.
            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
            attrs.flags = savedWindowFlags;
            getActivity().getWindow().setAttributes(attrs);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
        }
        catch (Exception e)
        {
            // ignored
        }
    }

    @Override
    public final void onPermissionRequest(final PermissionRequest request)
    {
        // With no activity there is nothing to prompt from or check permissions against, so the
        // request is refused.
        if (getActivity() == null)
        {
            request.deny();
            return;
        }

        logDebug(String.format("[%d] onPermissionRequest: resources=%s", webViewId, Arrays.toString(request.getResources())));

        final List systemPermissionsToRequest = new ArrayList();
        final List grantableResources         = new ArrayList();

        for (String resource : request.getResources())
        {
            String systemPermission = null;

            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource))
            {
                systemPermission = "android.permission.RECORD_AUDIO";
            }
            else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource))
            {
                systemPermission = "android.permission.CAMERA";
            }

            if (systemPermission == null)
            {
                continue;
            }

            NavigationState state = getState();

            boolean allowedByConfig =
                (state == null)
                ? false
                : ("android.permission.RECORD_AUDIO".equals(systemPermission) ? state.visible :
                   "android.permission.CAMERA".equals(systemPermission)       ? state.enabled :
                   true);

            if (!allowedByConfig)
            {
                // do nothing, resource will not be granted
                continue;
            }

            Activity activity = getActivity();

            boolean grantedInOS =
                (activity == null)
                ? false
                : (androidx.core.content.ContextCompat.checkSelfPermission(activity, systemPermission) == PackageManager.PERMISSION_GRANTED);

            if (!grantedInOS)
            {
                systemPermissionsToRequest.add(systemPermission);
                continue;
            }

            grantableResources.add(resource);
        }

        if (!systemPermissionsToRequest.isEmpty()) // need to ask user
        {
            logDebug(String.format("[%d] onPermissionRequest: requesting permissions=%s", webViewId, systemPermissionsToRequest.toString()));

            // Parked before asking so handlePermissionResults can find it, including on the
            // synchronous paths below.
            synchronized (pendingPermissionRequests)
            {
                pendingPermissionRequests.add(request);
            }

            String[] permissionsArray = (String[])systemPermissionsToRequest.toArray(new String[0]);

            Activity activity = getActivity();

            if (activity == null)
            {
                // Activity already detached: we cannot interact with the user
                logDebug(String.format("[%d] onRequestPermission: activity null, auto-deny permissions=%s",
                                       webViewId, Arrays.toString(permissionsArray)));

                // Every missing permission is reported as denied, so handlePermissionResults drops
                // those resources.
                int[] results = new int[permissionsArray.length];
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                handlePermissionResults(permissionsArray, results);
                return;
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                logDebug(String.format("[%d] onRequestPermission: calling activity.requestPermissions permissions=%s",
                                       webViewId, Arrays.toString(permissionsArray)));
                // The request stays pending until handlePermissionResults receives the answers for
                // these permissions.
                activity.requestPermissions(permissionsArray, 8227);
            }
            else // below API 23
            {
                logDebug(String.format("[%d] onRequestPermission: API<M, auto-grant permissions=%s",
                                       webViewId, Arrays.toString(permissionsArray)));
                // Before API 23 permissions are granted at install time, so every missing
                // permission is reported as granted.
                int[] results = new int[permissionsArray.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                handlePermissionResults(permissionsArray, results);
            }
            return;
        }

        if (grantableResources.isEmpty()) // nothing to allow
        {
            logDebug(String.format("[%d] onPermissionRequest: deny (no grantable resources) resources=%s", webViewId, Arrays.toString(request.getResources())));
            request.deny();
            return;
        }

        logDebug(String.format("[%d] onPermissionRequest: grant already-granted resources=%s", webViewId, grantableResources.toString()));
        request.grant((String[])grantableResources.toArray(new String[0]));
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest request)
    {
        // Removes a request the WebView withdrew, so a later handlePermissionResults neither
        // grants nor denies it.
        logDebug(String.format("[%d] onPermissionRequestCanceled: resources=%s", webViewId, Arrays.toString(request.getResources())));

        synchronized (pendingPermissionRequests)
        {
            pendingPermissionRequests.remove(request);
        }
    }

    @Override
    public final void onProgressChanged(WebView view, int progress)
    {
        super.onProgressChanged(view, progress);

        // WebView reports progress from 0 to 100; it is stored as a fraction before updateProgress
        // runs, so 45 becomes 0.45.
        NavigationState state = getState();

        if (state != null)
        {
            state.progress = (double)progress / 100.0;
            updateProgress(state);
        }
    }

    @Override
    public final void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
    {
        onShowCustomView(view, callback);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
    {
        if (fileChooserParams == null)
        {
            return false;
        }

        if (filePathCallback == null)
        {
            return false;
        }

        boolean wasEmpty;

        synchronized (pendingFileChoosers)
        {
            // Read under the same lock as addLast, so two concurrent callers cannot both see an
            // empty queue and both launch.
            wasEmpty = pendingFileChoosers.isEmpty();

            FileChooserState state = new FileChooserState();
            state.holder           = this;
            state.fileChooserParams = fileChooserParams;
            state.filePathCallback  = filePathCallback;
            pendingFileChoosers.addLast(state);
        }

        return (wasEmpty) ? openNextFileChooser() : false;
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback)
    {
        try
        {
            final WebView webView = getCurrentWebView();

            if (webView == null)
            {
                return;
            }

            NavigationState state = getState();

            if (state == null || state.cancelled == true)
            {
                return;
            }

            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
            // savedWindowFlags is copied as an int before the flags change below, so
            // onHideCustomView restores the earlier value.
            savedWindowFlags        = attrs.flags;
            savedSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();

            // Only FrameLayout views are attached and tracked; any other view still gets the
            // fullscreen flags below.
            if (view instanceof FrameLayout)
            {
                customViewShown     = true;
                customViewContainer = (FrameLayout)view;
                customViewCallback  = callback;

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getVideoContainer().addView(customViewContainer, params);
                customViewContainer.setVisibility(View.VISIBLE);

                final View focusedView = ((FrameLayout)view).getFocusedChild();

                if (focusedView instanceof VideoView) // android video handler
                {
                    final VideoView videoView = (VideoView)focusedView;
                    // The listener hides the custom view on completion, and on error too, because
                    // its onError returns false.
                    videoListener = new VideoPlayerListener(this);
                    videoView.setOnPreparedListener(videoListener);
                    videoView.setOnCompletionListener(videoListener);
                    videoView.setOnErrorListener(videoListener);
                }
                else if (webView.getSettings().getJavaScriptEnabled()) // HTML 5 video
                {
                    if (focusedView instanceof SurfaceView)
                    {
                        String objectName = WebViewManager.getNameInJavaScript();

                        if (objectName != null && objectName.length() > 0)
                        {
                            // The script hooks the ended event of the page's first video element
                            // to call on_HTML5_Video_Ended on the exposed bridge object.
                            // _uwv_h5_video_last stops repeated injections from adding a second
                            // listener to the same element.
                            String js = ("javascript:" +
                                         "var _uwv_h5_video_last;" +
                                         "var _uwv_h5_video = document.getElementsByTagName('video')[0];" +
                                         "if (_uwv_h5_video != undefined && _uwv_h5_video != _uwv_h5_video_last) {" +
                                         "_uwv_h5_video_last = _uwv_h5_video;" +
                                         "function _uwv_h5_video_ended() {" +
                                         objectName + ".on_HTML5_Video_Ended();" +
                                         "}" +
                                         "_uwv_h5_video.addEventListener('ended', _uwv_h5_video_ended);" +
                                         "}");

                            webView.loadUrl(js);
                        }
                    }
                }
            }

            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getActivity().getWindow().setAttributes(attrs);

            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

            WebViewManager.RunOnUiThread(new ForceLayoutTask(this));
        }
        catch (Exception e)
        {
            // restore the previous state on failure
            onHideCustomView();
        }
    }

    /**
     * Supplied by subclasses. getActivity may return null, which the permission paths check and
     * the custom-view paths leave to their catch blocks. getState may also be null, which means
     * nothing is allowed and nothing is logged.
     */
    public abstract FrameLayout getVideoContainer();
    public abstract Activity getActivity();
    public abstract WebView getCurrentWebView();
    public abstract void sendToUnity(String message);
    public abstract NavigationState getState();
    public abstract void updateProgress(NavigationState state);
}
