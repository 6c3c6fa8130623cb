/*
 * Posts a run of the container's static processQueue. Unlike UpdateTask, it does no flush or
 * cache-clear checks first.
 */
package app.webview2;

public final class RefreshTask implements Runnable
{
    public final WebViewContainer controller;

    public RefreshTask(WebViewContainer holder)
    {
        this.controller = holder;
    }

    @Override
    public final void run()
    {
        WebViewContainer.processQueue(controller);
    }
}
