/*
 * Runnable that calls WebViewContainer.refreshViews on its container when run.
 */
package app.webview;

public final class RefreshTask implements Runnable {
	public final WebViewContainer owner;

	public RefreshTask(WebViewContainer owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		WebViewContainer.refreshViews(owner);
	}
}
