/*
 * Sets the user agent string on one web view's settings. An unknown id or a view without settings
 * is skipped, and no result is sent back.
 */
package app.webview2;

import android.webkit.WebView;

public final class SetUserAgentTask implements Runnable
{
    public final WebViewContainer manager;
    public final int webViewId;
    public final String userAgent;

    public SetUserAgentTask(final WebViewContainer a_manager, final int a_id, final String a_agent)
    {
        this.manager = a_manager;
        this.webViewId = a_id;
        this.userAgent = a_agent;
    }

    @Override
    public final void run()
    {
        final WebView webView;
        synchronized (this.manager)
        {
            // Only the lookup holds the container's lock; the settings change runs outside it.
            webView = (WebView) this.manager.webViews.get(this.webViewId);
        }
        if (webView != null && webView.getSettings() != null)
        {
            webView.getSettings().setUserAgentString(this.userAgent);
        }
    }
}
