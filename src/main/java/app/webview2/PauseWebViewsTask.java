/*
 * Pauses every registered WebView of a WebViewContainer. It skips ids with no view, no
 * NavigationState or a cancelled state. Each view is paused in its own try, so a failure is logged
 * with the id and the rest still pause.
 */
package app.webview2;

import android.webkit.WebView;

import app.webview.model.NavigationState;

import java.util.Map;
import java.util.Set;

public final class PauseWebViewsTask implements Runnable
{
    public final WebViewContainer host;

    public PauseWebViewsTask(WebViewContainer newContainer)
    {
        host = newContainer;
    }

    @Override
    public final void run()
    {
        for (Map.Entry<Integer, WebView> entry : (Set<Map.Entry<Integer, WebView>>) host.webViews.entrySet())
        {
            WebView webView = entry.getValue();
            Integer key = entry.getKey();
            NavigationState state;
            synchronized (host)
            {
                state = (NavigationState) host.states.get(key);
            }

            if (webView == null || state == null || state.cancelled == true)
            {
                continue;
            }

            try
            {
                webView.onPause();
                // pauseTimers acts on all WebViews in the process, so repeating it per view has
                // the same effect as calling it once.
                webView.pauseTimers();
            }
            catch (Throwable tr)
            {
                host.logError(entry.getKey().intValue(), "@onUnityPlayerActivityStop(): " + entry.getKey(), tr);
            }
        }
    }
}
