/*
 * Navigates one web view back a page when its history allows it. An unknown id or an empty back
 * history does nothing, and an error from goBack is reported to the container with the
 * @goBackward() tag.
 */
package app.webview2;

import android.webkit.WebView;

public final class GoBackTask implements Runnable
{
    public final WebViewContainer manager;
    public final int webViewId;

    public GoBackTask(final WebViewContainer a_manager, final int a_id)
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
        // canGoBack is called outside the try, so an exception from it is not reported here.
        if (webView != null && webView.canGoBack())
        {
            try
            {
                webView.goBack();
            }
            catch (final Throwable e)
            {
                this.manager.reportError(this.webViewId, "@goBackward()", e);
            }
        }
    }
}
