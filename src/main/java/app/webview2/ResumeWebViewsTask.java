/*
 * Resumes every registered WebView of a WebViewContainer. It skips ids with no view, no
 * NavigationState or a cancelled state. Each view is resumed in its own try, so a failure is
 * logged with the id and the rest still resume.
 */
package app.webview2;

import android.webkit.WebView;

import app.webview.model.NavigationState;

import java.util.Map;
import java.util.Set;

public final class ResumeWebViewsTask implements Runnable
{
    public final WebViewContainer host;

    public ResumeWebViewsTask(WebViewContainer newContainer)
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
                webView.onResume();
                // resumeTimers acts on all WebViews in the process, so repeating it per view has
                // the same effect as calling it once.
                webView.resumeTimers();
            }
            catch (Throwable tr)
            {
                host.logError(entry.getKey().intValue(), "@onUnityPlayerActivityStart(): " + entry.getKey(), tr);
            }
        }
    }
}
