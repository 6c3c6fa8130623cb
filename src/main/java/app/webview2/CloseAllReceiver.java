/*
 * Handles the close-all broadcast on the Unity player side. It kills the web view activity's
 * process named in the intent. If that pid matches the one the bridge tracks, it clears the
 * bridge's web views, sets its status to 1 and zeroes the tracked pid. Only after such a close
 * does it leave start/stop mode, tell Unity of a forced close when asked, and reset the pid.
 */
package app.webview2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.ixtefen.unity.webview.WebViewManager;

public final class CloseAllReceiver extends BroadcastReceiver
{
    public final ReceiverRegistry owner;

    public CloseAllReceiver(final ReceiverRegistry a_owner) {
        this.owner = a_owner;
    }

    @Override
    public final void onReceive(final Context a_context, final Intent a_intent)
    {
        UnityWebViewActivityProxy.logIntent("recv by UnityPlayerActivity", a_intent);
        // Passing 0 for both animations turns off the activity transition animation.
        this.owner.bridge.activity.overridePendingTransition(0, 0);
        int pid = a_intent.getIntExtra("activity_pid", 0);
        // A missing pid extra reads as 0, so no process is killed.
        if (pid > 0)
        {
            try
            {
                Process.killProcess(pid);
            }
            catch (Throwable t)
            {
                Log.e("UWVActivityProxy", "kill pid " + pid, t);
            }
        }
        boolean performed_close = false;
        // The check and the reset of activityPid happen together under the receiver's lock, so a
        // repeated broadcast for the same pid finds 0 and closes nothing.
        synchronized (this)
        {
            // Zero means no activity is tracked, so a broadcast with pid 0 never triggers a close.
            if (this.owner.bridge.activityPid != 0 && this.owner.bridge.activityPid == pid)
            {
                this.owner.bridge.clearWebViews();
                this.owner.bridge.status = 1;
                if (UnityWebViewActivityProxy.debugLog)
                {
                    Log.i("UWVActivityProxy", "close_all setting status to ".concat(StatusNames.label(this.owner.bridge.status)));
                }
                this.owner.bridge.activityPid = 0;
                performed_close = true;
            }
        }
        // The follow-up calls run outside the lock and only once a close was done.
        if (performed_close)
        {
            this.owner.bridge.setStartStopMode(false);
            if (a_intent.getBooleanExtra("force", false))
            {
                WebViewManager.sendUnityMessage("ForceCloseAll", "");
            }
            this.owner.bridge.resetPid();
        }
    }
}
