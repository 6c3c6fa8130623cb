/*
 * Sets the bridge's status to 1, then dispatches queued requests oldest first while holding the
 * queue's lock.
 */
package app.webview2;

public final class QueueDrainTask implements Runnable
{
    public final UnityWebViewActivityProxy bridge;

    public QueueDrainTask(UnityWebViewActivityProxy bridge)
    {
        this.bridge = bridge;
    }

    @Override
    public final void run()
    {
        bridge.status = 1;
        synchronized(bridge.pendingRequests)
        {
            // drain queued requests as long as the status stays 1
            while( !bridge.pendingRequests.isEmpty() && bridge.status == 1)
            {
                PendingMessage msg = (PendingMessage) bridge.pendingRequests.pollFirst();
                UnityWebViewActivityProxy.logRequest("processing finishing queue", msg);
                bridge.dispatchRequest(msg);
            }
        }
    }
}
