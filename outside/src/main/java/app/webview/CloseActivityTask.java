/*
 * Runnable that asks the activity to finish its web views, skipping the call when the activity's
 * closing flag is already set.
 */
package app.webview;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class CloseActivityTask implements Runnable {
  public final UnityWebViewActivity activity;

  public CloseActivityTask(UnityWebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    if (!activity.closing) {
      activity.finishWebViews();
    }
  }
}
