/*
 * Closes every web view held by a WebViewContainer in one pass. Each view is detached from the
 * shared layout and destroyed, and a failure on one view is reported and does not stop the others.
 * The view and state maps are then cleared, the container is told all views are closed, and its
 * pending close-all task reference is reset.
 */
package app.webview2;

import android.webkit.WebView;

import java.util.Set;

public final class CloseAllRunnable implements Runnable {
	public final WebViewContainer container;

	public CloseAllRunnable(WebViewContainer container) {
		this.container = container;
	}

	@Override public final void run() {
		if(this.container.webViews.size() > 0) {
			for(Integer id : (Set<Integer>)this.container.webViews.keySet()) {
				WebViewContainer container = this.container;
				WebView webView;

				// Each lookup takes the container's monitor, but removeView and destroy run
				// outside it.
				synchronized(container) {
					webView = (WebView)container.webViews.get(id);
				}

				if(webView != null) {
					try {
						this.container.layout.removeView(webView);
						webView.destroy();
					} catch(Throwable thr) {
						this.container.reportError(id.intValue(), "@closeAll(): " + id, thr);
					}
				}
			}
		}

		// The maps are cleared and onAllClosed runs even when there were no views.
		this.container.webViews.clear();
		this.container.states.clear();
		WebViewContainer.onAllClosed(this.container);
		this.container.closeAllTask = null;
	}
}
