/*
 * Runnable that requests a fresh layout pass on the chrome client's web view.
 */
package app.webview;

public final class ForceLayoutTask implements Runnable {
	public final BaseChromeClient owner;

	public ForceLayoutTask(BaseChromeClient owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.webView.forceLayout();
	}
}
