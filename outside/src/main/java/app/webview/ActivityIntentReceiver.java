/*
 * Receives broadcasts for the web view activity and logs their extras. Each intent that has an
 * action is handed to the UI thread as a StartIntentTask.
 */
package app.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ActivityIntentReceiver extends BroadcastReceiver {
  public final UnityWebViewActivity activity;

  public ActivityIntentReceiver(UnityWebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    UnityWebViewActivity.logIntentExtras("recv by WebViewActivity", intent);

    // Intents without an action are dropped after logging.
    if (intent == null || intent.getAction() == null) {
      return;
    }
    activity.runOnUiThread(new StartIntentTask(this, intent));
  }
}
