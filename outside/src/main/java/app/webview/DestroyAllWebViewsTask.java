/*
 * Runnable that destroys every tracked web view, then empties the shared manager's view and state
 * maps and drops its container, activity and handler references.
 */
package app.webview;

import android.webkit.WebView;

import java.util.Map;

public final class DestroyAllWebViewsTask implements Runnable {

    public final WebViewContainer manager;

    public DestroyAllWebViewsTask(WebViewContainer manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        for (Map.Entry<Integer, WebView> entry : manager.webViews.entrySet()) {
            WebView webView = entry.getValue();
            if (webView != null) {
                try {
                    webView.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
        // Clearing after the loop, not inside it, leaves the map unchanged while it is iterated; a
        // failed destroy is swallowed so the other views are still destroyed.
        manager.webViews.clear();
        manager.states.clear();
        manager.container = null;
        manager.activity = null;
        manager.handlers = null;
    }
}
