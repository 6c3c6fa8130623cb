/*
 * Tears down every web view a WebViewContainer holds: each is taken off the root layout and
 * destroyed, then the web view and state maps are emptied, the change is announced and the active
 * web view is cleared.
 */
package app.webview;

import android.webkit.WebView;

import java.util.Iterator;

public final class CloseAllTask implements Runnable {
    public final WebViewContainer container;
    public CloseAllTask(WebViewContainer container) {
        this.container = container;
    }

    @Override
    public final void run() {
        WebView webView;
        if(this.container.webViews.size() > 0) {
            Iterator<Integer> idItr = this.container.webViews.keySet().iterator();

            while(idItr.hasNext()) {
                Integer webViewId = idItr.next();
                synchronized(this.container) {
                    webView = (WebView)this.container.webViews.get(webViewId);
                }

                if(webView != null) {
                    try {
                        this.container.rootLayout.removeView(webView);
                        webView.destroy();
                    } catch (Throwable e) {
                        this.container.reportError(webViewId.intValue(), "@closeAll(): " + webViewId, e);
                    }
                }
            }
        }

        this.container.webViews.clear();
        this.container.webViewStates.clear();
        WebViewContainer.onWebViewsChanged(this.container);
        this.container.activeWebView = null;
    }
}
