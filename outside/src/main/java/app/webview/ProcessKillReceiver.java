/*
 * Handles a kill broadcast for the web view activity's process. It kills the pid given in the
 * intent and, only if that pid matches the one the owner tracks, clears states, sets status 1,
 * zeroes and resets the pid, turns off start/stop and, when force is set, sends ForceCloseAll.
 */
package app.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.ixtefen.unity.webview.WebViewManager;

public final class ProcessKillReceiver extends BroadcastReceiver {
  public final ReceiverRegistry owner;

  public ProcessKillReceiver(ReceiverRegistry owner) {
    this.owner = owner;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    WebViewActivityProxy.logIntentExtras("recv by UnityPlayerActivity", intent);

    owner.owner.activity.overridePendingTransition(0, 0);
    boolean killed = false;

    // A missing pid reads as 0 and skips the kill; a failed kill is logged, not thrown.
    int pid = intent.getIntExtra("activity_pid", 0);
    if (pid > 0) {
      try {
        Process.killProcess(pid);
      } catch (Throwable th) {
        Log.e("UWVActivityProxy", "kill pid " + pid, th);
      }
    }

    synchronized (this) {
      // A tracked pid of 0 never matches, so a stale or foreign pid leaves the owner's state
      // untouched.
      if (owner.owner.activityPid != 0 && owner.owner.activityPid == pid) {
        owner.owner.clearStates();
        owner.owner.status = 1;
        if (WebViewActivityProxy.debugLog) {
          Log.i(
              "UWVActivityProxy",
              "close_all setting status to " + StatusNames.nameOf(owner.owner.status));
        }
        owner.owner.activityPid = 0;
        killed = true;
      }
    }
    if (killed) {
      owner.owner.setUseStartStop(false);
      if (intent.getBooleanExtra("force", false)) {
        WebViewManager.sendEvent("ForceCloseAll", "");
      }
      owner.owner.resetActivityPid();
    }
  }
}
