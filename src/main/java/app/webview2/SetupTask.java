/*
 * Posts an unconditional run of the container's static flushCache, whereas UpdateTask first checks
 * isFlushPending.
 */
package app.webview2;

public final class SetupTask implements Runnable
{
    public final WebViewContainer controller;

    public SetupTask(WebViewContainer holder)
    {
        this.controller = holder;
    }

    @Override
    public final void run()
    {
        WebViewContainer.flushCache(controller);
    }
}
