/*
 * Runs on the UI thread, posted by the JavaScript bridge when an HTML5 video ends. It closes the
 * custom full-screen view through the chrome client kept in this web view's navigation state.
 */
package app.webview2;

import app.webview.model.NavigationState;

public final class HideCustomViewTask implements Runnable
{
    public final JsBridge bridge;

    public HideCustomViewTask(final JsBridge a_bridge) {
        this.bridge = a_bridge;
    }

    @Override
    public final void run() {
        final NavigationState state = this.bridge.activity.getState(this.bridge.webViewId);
        // Nothing happens if the state or its chrome client is missing.
        if (state != null) {
            final WebViewChromeClient chromeClient = state.handle;
            if (chromeClient != null) {
                chromeClient.onHideCustomView();
            }
        }
    }
}
