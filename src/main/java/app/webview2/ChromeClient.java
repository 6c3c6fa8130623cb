/*
 * Binds the generic chrome client to one web view of the Unity web view activity, by id. Console
 * messages go to Unity as OnConsoleMessage_Android message intents. Navigation state and progress
 * are read from and written to the activity's per-id state. Full-screen video is hosted in the
 * window's root view.
 */
package app.webview2;

import android.app.Activity;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.webview.model.NavigationState;
import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ChromeClient extends WebViewChromeClient
{
    public final UnityWebViewActivity activity;

    public ChromeClient(final UnityWebViewActivity a_activity, final int a_id) {
        super(a_id);
        this.activity = a_activity;
    }

    @Override
    public final FrameLayout getVideoContainer() {
        // The decor view's root is cast to FrameLayout, so it must be one or the cast throws
        // ClassCastException.
        Window window = this.activity.getWindow();
        return (FrameLayout)window.getDecorView().getRootView();
    }

    @Override
    public final void sendToUnity(final String a_data) {
        this.activity.sendIntent(this.activity.createMessageIntent(this.webViewId, "OnConsoleMessage_Android", a_data));
    }

    @Override
    public final Activity getActivity() {
        return this.activity;
    }

    @Override
    public final NavigationState getState() {
        return this.activity.getState(this.webViewId);
    }

    @Override
    public final void updateProgress(final NavigationState a_state) {
        this.activity.updateWebViewState(this.webViewId, a_state);
    }

    @Override
    public final WebView getCurrentWebView() {
        // The web view comes from the activity's own map by this client's id, without taking any
        // lock.
        return (WebView) this.activity.webViews.get(this.webViewId);
    }
}
