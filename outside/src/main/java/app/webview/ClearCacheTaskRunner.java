/*
 * Runnable wrapper that defers WebViewContainer.runClearCacheTask for the given container until it
 * is run.
 */
package app.webview;

public final class ClearCacheTaskRunner implements Runnable {
	public final WebViewContainer owner;

	public ClearCacheTaskRunner(WebViewContainer owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		WebViewContainer.runClearCacheTask(owner);
	}
}
