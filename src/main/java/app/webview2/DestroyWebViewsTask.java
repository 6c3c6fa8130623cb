/*
 * Tears down every web view held by the container, then clears its maps and drops its layout,
 * activity and callback references.
 */
package app.webview2;

import android.webkit.WebView;

import java.util.Map;

public final class DestroyWebViewsTask implements Runnable
{
    public final WebViewContainer controller;

    public DestroyWebViewsTask(WebViewContainer holder)
    {
        this.controller = holder;
    }

    @Override
    public final void run()
    {
        for(Map.Entry<Integer,WebView> entry: this.controller.webViews.entrySet())
        {
            WebView view = entry.getValue();
            if(view!=null)
            {
                // A failure from one view's destroy is swallowed so the loop still reaches the
                // remaining views.
                try
                {
                    view.destroy();
                }
                catch(Throwable ignore)
                {}
            }
        }
        // The maps are cleared after the loop rather than during it, so the iteration over the
        // entry set is not disturbed.
        this.controller.webViews.clear();
        this.controller.states.clear();
        this.controller.layout = null;
        this.controller.activity = null;
        this.controller.callback = null;
    }
}
