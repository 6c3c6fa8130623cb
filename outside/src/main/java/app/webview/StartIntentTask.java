/*
 * Runnable that carries a received intent to the UI thread and hands it to the receiver's activity
 * via startIntent.
 */
package app.webview;

import android.content.Intent;

public final class StartIntentTask implements Runnable {
  public final ActivityIntentReceiver receiver;
  public final Intent intent;

  public StartIntentTask(ActivityIntentReceiver receiver, Intent intent) {
    this.receiver = receiver;
    this.intent = intent;
  }

  @Override
  public void run() {
    receiver.activity.startIntent(intent);
  }
}
