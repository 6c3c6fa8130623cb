/*
 * Runnable that clears the cache through the container and sends the result to Unity as an
 * OnClearCache message.
 */
package app.webview;

import com.ixtefen.unity.webview.WebViewManager;

public final class ClearCacheTask implements Runnable {
	public final WebViewContainer owner;

	public ClearCacheTask(WebViewContainer owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		WebViewManager.sendMessage("OnClearCache",
				WebViewContainer.clearCacheAndGetResult(owner));
	}
}
