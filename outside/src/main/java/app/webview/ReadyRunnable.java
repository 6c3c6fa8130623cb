/*
 * Marks the activity ready, sends Unity a "ready" message and then calls notifyUnity with null.
 */
package app.webview;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ReadyRunnable implements Runnable {
  public final UnityWebViewActivity activity;

  public ReadyRunnable(UnityWebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // The flag is set before the message goes out, so code reacting to "ready" on this thread
    // already sees ready as true.
    this.activity.ready = true;
    UnityWebViewActivity activity = this.activity;
    activity.sendToUnity(activity.formatMessage("ready"));
    this.activity.notifyUnity(null);
  }
}
