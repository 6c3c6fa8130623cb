/*
 * Runnable that pauses each tracked web view and its timers, skipping views with no state or a
 * state marked inactive. A failure on one view is reported with its ID, and the loop goes on to
 * the rest.
 */
package app.webview;

import android.webkit.WebView;

import java.util.Map;

import model.WebViewState;

public final class PauseAllWebViewsTask implements Runnable {

    public final WebViewContainer manager;

    public PauseAllWebViewsTask(WebViewContainer manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        for (Map.Entry<Integer, WebView> entry : manager.webViews.entrySet()) {
            WebView webView = entry.getValue();
            Integer key = entry.getKey();
            WebViewState state;
            // Each state is read under the manager's lock, one entry at a time.
            synchronized (manager) {
                state = manager.states.get(key);
            }
            if (webView != null && state != null && !state.inactive) {
                try {
                    webView.onPause();
                    // pauseTimers acts on all web views in the process, not only this one.
                    webView.pauseTimers();
                } catch (Throwable e) {
                    manager.reportWebViewError(entry.getKey(), "@onUnityPlayerActivityStop(): " + entry.getKey(), e);
                }
            }
        }
    }
}
