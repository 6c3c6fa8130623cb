/*
 * Answers a ping broadcast by logging its extras and sending a ping_resp command with id -1
 * through the registry's owner.
 */
package app.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PingReceiver extends BroadcastReceiver {
  public final ReceiverRegistry owner;

  public PingReceiver(ReceiverRegistry owner) {
    this.owner = owner;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    WebViewActivityProxy.logIntentExtras("recv by UnityPlayerActivity", intent);

    owner.owner.sendCommand(-1, "ping_resp");
  }
}
