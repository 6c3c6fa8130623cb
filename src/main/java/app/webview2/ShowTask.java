/*
 * Shows one web view. It clears the cancelled flag on its navigation state, resumes the view and
 * its timers, then makes the container layout and the view visible and gives the view focus. A
 * failed state or a missing view stops right after the flag is cleared.
 */
package app.webview2;

import android.webkit.WebView;

import app.webview.model.NavigationState;

public final class ShowTask implements Runnable
{
    public final WebViewContainer manager;
    public final int webViewId;

    public ShowTask(final WebViewContainer a_manager, final int a_id)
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
            state.cancelled = false;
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
                webView.onResume();
                // resumeTimers works for every WebView in the process, undoing a pauseTimers done
                // when any web view was hidden.
                webView.resumeTimers();
            }
            catch (final Throwable e)
            {
                this.manager.reportError(this.webViewId, "@show()", e);
            }
            // 0 is View.VISIBLE; the container layout must be visible as well, or its child view
            // cannot appear.
            this.manager.layout.setVisibility(0);
            webView.setVisibility(0);
            webView.requestFocus();
        }
    }
}
