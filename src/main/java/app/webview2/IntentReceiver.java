/*
 * Receives broadcasts for the web view activity and hands each one that has an action to the
 * activity's handleIntent on the UI thread, by way of an IntentTask.
 */
package app.webview2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class IntentReceiver extends BroadcastReceiver
{
    public final UnityWebViewActivity activity;

    public IntentReceiver(final UnityWebViewActivity a_activity) {
        this.activity = a_activity;
    }

    @Override
    public final void onReceive(final Context a_context, final Intent a_intent) {
        UnityWebViewActivity.logIntent("recv by WebViewActivity", a_intent);
        // The intent is logged before this check; a null intent or one without an action is
        // dropped.
        if (a_intent == null || a_intent.getAction() == null) {
            return;
        }
        this.activity.runOnUiThread(new IntentTask(this, a_intent));
    }
}
