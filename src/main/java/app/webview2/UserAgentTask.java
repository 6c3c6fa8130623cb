/*
 * Reads one web view's user agent string and sends it back as OnGetUserAgentString; an unknown id
 * still gets a reply, with an empty string.
 */
package app.webview2;

import android.webkit.WebView;

public final class UserAgentTask implements Runnable
{
    public final WebViewContainer manager;
    public final int webViewId;

    public UserAgentTask(final WebViewContainer a_manager, final int a_id)
    {
        this.manager = a_manager;
        this.webViewId = a_id;
    }

    @Override
    public final void run()
    {
        String ua = "";
        final WebView webView;
        // Only the lookup holds the container's lock; the settings are read outside it.
        synchronized (this.manager)
        {
            webView = (WebView) this.manager.webViews.get(this.webViewId);
        }
        if (webView != null)
        {
            ua = webView.getSettings().getUserAgentString();
        }
        this.manager.sendResult(this.webViewId, "OnGetUserAgentString", ua);
    }
}
