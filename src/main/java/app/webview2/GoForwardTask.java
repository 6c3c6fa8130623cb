/*
 * Navigates one web view forward a page when its history allows it. An unknown id or an empty
 * forward history does nothing, and an error from goForward is reported with the @_goForward()
 * tag.
 */
package app.webview2;

import android.webkit.WebView;

public final class GoForwardTask implements Runnable
{
    public final WebViewContainer manager;
    public final int webViewId;

    public GoForwardTask(final WebViewContainer a_manager, final int a_id)
    {
        this.manager = a_manager;
        this.webViewId = a_id;
    }

    @Override
    public final void run()
    {
        final WebView webView;
        synchronized (this.manager)
        {
            webView = (WebView) this.manager.webViews.get(this.webViewId);
        }
        // canGoForward is called outside the try, so an exception from it is not reported here.
        if (webView != null && webView.canGoForward())
        {
            try
            {
                webView.goForward();
            }
            catch (final Throwable e)
            {
                this.manager.reportError(this.webViewId, "@_goForward()", e);
            }
        }
    }
}
