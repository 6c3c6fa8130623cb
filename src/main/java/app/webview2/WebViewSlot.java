/*
 * Connects chrome client callbacks for one web view id to a WebViewContainer. Progress updates
 * store navigation state in the container's shared states map. getState and getCurrentWebView read
 * the states and webViews maps while holding the container's lock. Console output is forwarded
 * through sendMessage, and the activity and video layout come from the container's fields.
 */
package app.webview2;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.webview.model.NavigationState;

// Chrome client callbacks bound to one web view of the container.
public final class WebViewSlot extends WebViewChromeClient {

    public final WebViewContainer manager;

    public WebViewSlot(WebViewContainer manager, int webViewId) {
        super(webViewId);
        this.manager = manager;
    }

    /**
     * Progress updates overwrite the whole state entry for this id rather than merging fields.
     */
    @Override
    public void updateProgress(NavigationState state) {
        manager.states.put(webViewId, state);
    }

    @Override
    public NavigationState getState() {
        final WebViewContainer manager = this.manager;
        NavigationState state;
        // The container's maps are read under its lock.
        synchronized (manager) {
            state = (NavigationState) manager.states.get(webViewId);
        }
        return state;
    }

    /**
     * Console output is forwarded unchanged under the "OnConsoleMessage_Android" event name.
     */
    @Override
    public void sendToUnity(String logMessage) {
        manager.sendMessage(webViewId, "OnConsoleMessage_Android", logMessage);
    }

    /**
     * Looks up the view by this slot's id, using the same container lock as the state reads.
     */
    @Override
    public WebView getCurrentWebView() {
        final WebViewContainer manager = this.manager;
        WebView view;
        synchronized (manager) {
            view = (WebView) manager.webViews.get(webViewId);
        }
        return view;
    }

    @Override
    public Activity getActivity() {
        return manager.activity;
    }

    @Override
    public FrameLayout getVideoContainer() {
        return manager.layout;
    }
}
