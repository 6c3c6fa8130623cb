/*
 * Requests a fresh layout pass on the chrome client's custom view container, as a Runnable that
 * can be posted.
 */
package app.webview2;

public final class ForceLayoutTask implements Runnable
{
    public final WebViewChromeClient holder;

    public ForceLayoutTask(WebViewChromeClient holder)
    {
        this.holder = holder;
    }

    @Override
    public final void run()
    {
        this.holder.customViewContainer.forceLayout();
    }
}
