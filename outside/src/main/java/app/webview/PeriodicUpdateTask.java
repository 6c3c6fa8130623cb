/*
 * Runs one update tick: pending cache clearing, then clearCacheAndGetResult when a flush is
 * pending, then a refresh of the container's views every time.
 */
package app.webview;

public final class PeriodicUpdateTask implements Runnable {
	public final WebViewContainer owner;

	public PeriodicUpdateTask(WebViewContainer owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.isClearPending()) {
			WebViewContainer.runClearCacheTask(owner);
		}
		if (owner.isFlushPending()) {
			WebViewContainer.clearCacheAndGetResult(owner);
		}
		WebViewContainer.refreshViews(owner);
	}
}
