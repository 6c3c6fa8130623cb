/*
 * Hides one web view. It marks the navigation state cancelled, pauses the view and its timers,
 * sets the view to GONE, and lets the container update its own visibility.
 */
package app.webview2;

import android.webkit.WebView;

import app.webview.model.NavigationState;

public final class HideTask implements Runnable
{
    public final WebViewContainer manager;
    public final int webViewId;

    public HideTask(final WebViewContainer a_manager, final int a_id)
    {
        this.manager = a_manager;
        this.webViewId = a_id;
    }

    @Override
    public final void run()
    {
        final NavigationState state;
        synchronized (this.manager)
        {
            state = (NavigationState) this.manager.states.get(this.webViewId);
        }
        if (state != null)
        {
            // cancelled is set before the failed check, so a failed view is still marked hidden
            // but is not paused.
            state.cancelled = true;
            if (state.failed)
            {
                return;
            }
            final WebView webView = this.manager.getWebView(this.webViewId);
            if (webView == null)
            {
                return;
            }
            try
            {
                webView.onPause();
                // pauseTimers pauses JavaScript and layout timers for every WebView in the
                // process, not only this one.
                webView.pauseTimers();
            }
            catch (final Throwable e)
            {
                this.manager.reportError(this.webViewId, "@hide()", e);
            }
            // 8 is View.GONE; visibility is changed even when pausing threw.
            webView.setVisibility(8);
            WebViewContainer.updateContainerVisibility(this.manager);
        }
    }
}
