/*
 * Lazily creates the container's root FrameLayout on the first run, adds it to the activity as
 * full-size content and hides it. Later runs do nothing while a layout exists.
 */
package app.webview2;

import android.view.View;
import android.widget.FrameLayout;

public final class WebViewLayoutTask implements Runnable
{
    public final WebViewContainer controller;

    public WebViewLayoutTask(WebViewContainer holder)
    {
        this.controller = holder;
    }

    @Override
    public final void run()
    {
        if(controller.layout==null)
        {
            controller.layout = new FrameLayout(controller.activity);
            // A value of -1 is MATCH_PARENT, so the layout fills the activity in both directions.
            controller.activity.addContentView(controller.layout,new FrameLayout.LayoutParams(-1,-1));
            controller.layout.setVisibility(View.INVISIBLE);
        }
    }
}
