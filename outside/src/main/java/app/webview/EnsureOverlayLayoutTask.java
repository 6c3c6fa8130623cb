/*
 * Lazily creates the container's overlay FrameLayout. It adds the overlay over the activity's
 * content at full size and starts it invisible; later runs do nothing once the overlay exists.
 */
package app.webview;

import android.view.View;
import android.widget.FrameLayout;

public final class EnsureOverlayLayoutTask implements Runnable {
	public final WebViewContainer owner;

	public EnsureOverlayLayoutTask(WebViewContainer owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.overlay == null) {
			owner.overlay = new FrameLayout(owner.activity);
			owner.activity.addContentView(owner.overlay, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			owner.overlay.setVisibility(View.INVISIBLE);
		}
	}
}
