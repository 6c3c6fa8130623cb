/*
 * Reads the current URL of one web view and sends it back as an OnFetchWebViewURLResult result.
 */
package app.webview2;

import android.webkit.WebView;

import app.webview.model.NavigationState;

public final class FetchUrlTask implements Runnable
{
    public final WebViewContainer manager;
    public final int webViewId;

    public FetchUrlTask(final WebViewContainer a_manager, final int a_id)
    {
        this.manager = a_manager;
        this.webViewId = a_id;
    }

    @Override
    public final void run()
    {
        final WebView webView;
        // Only the lookup is done under the container's lock.
        synchronized (this.manager)
        {
            webView = (WebView) this.manager.webViews.get(this.webViewId);
        }
        if (webView == null)
        {
            // No reply is sent for an unknown id, unlike the user agent and can-go-forward tasks,
            // which always answer.
            return;
        }
        final String data = webView.getUrl();
        final NavigationState state = this.manager.getState(this.webViewId);
        if (state != null)
        {
            state.title = data;
            this.manager.states.put(this.webViewId, state);
        }
        this.manager.sendResult(this.webViewId, "OnFetchWebViewURLResult", webView.getUrl());
    }
}
