/*
 * Runnable that looks up one web view by id in the shared container, asks whether it can go
 * forward, and sends the answer back through sendResult as the string "true" or "false".
 */
package app.webview2;

import android.webkit.WebView;

public final class CanGoForwardTask implements Runnable
{
    public final WebViewContainer manager;
    public final int webViewId;

    public CanGoForwardTask(final WebViewContainer a_manager, final int a_id)
    {
        this.manager = a_manager;
        this.webViewId = a_id;
    }

    @Override
    public final void run()
    {
        boolean can_forward = false;
        final WebView webView;
        // Only the map lookup holds the container's lock; canGoForward runs outside it.
        synchronized (this.manager)
        {
            webView = (WebView) this.manager.webViews.get(this.webViewId);
        }
        if (webView != null)
        {
            try
            {
                can_forward = webView.canGoForward();
            }
            catch (final Throwable e)
            {
                this.manager.reportError(this.webViewId, "@canGoForward()", e);
            }
        }
        // A missing view or a thrown error still sends a reply, "false", so the caller is answered
        // either way.
        this.manager.sendResult(this.webViewId, "CanGoForwardResult", can_forward + "");
    }
}
