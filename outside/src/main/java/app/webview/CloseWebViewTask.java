/*
 * Closes one web view in a WebViewContainer by id: its state's pendingDisplay and hidden flags are
 * reset, then the view is dropped from the map, taken off the root layout and destroyed, and its
 * state entry is removed.
 */
package app.webview;

import android.webkit.WebView;

import model.WebViewState;

public final class CloseWebViewTask implements Runnable {
    public final WebViewContainer container;
    public final int webViewId;

    public CloseWebViewTask(WebViewContainer container, int webViewId) {
        this.container = container;
        this.webViewId = webViewId;
    }

    @Override
    public final void run() {
        WebView webView = null;
        synchronized(this.container) {
            webView = (WebView)this.container.webViews.get(this.webViewId);
        }

        WebViewState webViewState = this.container.getWebViewState(this.webViewId);
        if(webViewState != null) {
            webViewState.pendingDisplay = false;
            webViewState.hidden = false;
        }

        // An unknown id leaves both maps untouched and announces nothing.
        if(webView != null) {
            try {
                this.container.webViews.remove(Integer.valueOf(this.webViewId));
                this.container.rootLayout.removeView(webView);
                webView.destroy();
            } catch (Throwable e) {
                this.container.reportError(this.webViewId, "@close()", e);
                // The finally block still runs after this return, so the state entry is removed
                // and the change announced even when teardown fails.
                return;
            } finally {
                this.container.webViewStates.remove(Integer.valueOf(this.webViewId));
                WebViewContainer.onWebViewsChanged(this.container);
                if(this.container.webViews.isEmpty()) {
                    this.container.activeWebView = null;
                }

            }
        }

    }
}
