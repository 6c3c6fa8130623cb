/*
 * Sets status to 1, then drains the proxy's pending commands oldest first while holding the
 * queue's lock, dispatching each one.
 */
package app.webview;

public final class ProcessQueueTask implements Runnable {
	public final WebViewActivityProxy owner;

	public ProcessQueueTask(WebViewActivityProxy owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.status = 1;
		synchronized (owner.pendingCommands) {
			while (!owner.pendingCommands.isEmpty()
					&& owner.status == 1) {
				PendingRequest command = (PendingRequest) owner.pendingCommands.pollFirst();
				WebViewActivityProxy.logCommand("processing finishing queue", command);
				owner.dispatch(command);
			}
		}
	}
}
