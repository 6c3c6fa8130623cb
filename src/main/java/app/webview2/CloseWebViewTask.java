/*
 * Runnable that tears down one WebView of a WebViewContainer by id. It resets the view's
 * NavigationState flags, unregisters, detaches and destroys the view, drops its state and notifies
 * the container. When the last view goes, the focus saved by OpenWebViewTask is discarded.
 */
package app.webview2;

import android.webkit.WebView;

import app.webview.model.NavigationState;

public final class CloseWebViewTask implements Runnable
{
    public final WebViewContainer host;
    public final int webViewId;

    public CloseWebViewTask(WebViewContainer newContainer, int newWebViewId)
    {
        host      = newContainer;
        webViewId = newWebViewId;
    }

    @Override
    public final void run()
    {
        WebView webView;
        synchronized (host)
        {
            webView = (WebView) host.webViews.get(webViewId);
        }
        NavigationState state = host.getState(webViewId);

        // The flags are reset even when no view exists for the id.
        if (state != null)
        {
            state.failed = false;
            state.cancelled = false;
        }

        if (webView == null)
        {
            return;
        }

        try
        {
            host.webViews.remove(Integer.valueOf(webViewId));
            host.layout.removeView(webView);
            webView.destroy();
        }
        catch (Throwable tr)
        {
            host.logError(webViewId, "@close()", tr);
        }
        finally
        {
            host.states.remove(Integer.valueOf(webViewId));
            WebViewContainer.onWebViewClosed(host);

            if (host.webViews.isEmpty())
            {
                host.focusedView = null;
            }
        }
    }
}
