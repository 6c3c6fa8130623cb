/*
 * Runs one maintenance pass on the container in a fixed order: a flush if one is pending, then a
 * cache clear if one is pending, then queue processing.
 */
package app.webview2;

public final class UpdateTask implements Runnable
{
    public final WebViewContainer controller;

    public UpdateTask(WebViewContainer holder)
    {
        this.controller = holder;
    }

    @Override
    public final void run()
    {
        if (controller.isFlushPending())
            WebViewContainer.flushCache(controller);

        if (controller.isCacheClearPending())
            WebViewContainer.clearCache(controller);

        WebViewContainer.processQueue(controller);
    }
}
