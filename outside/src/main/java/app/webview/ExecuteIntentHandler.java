/*
 * Handles an intent by logging it and calling execute on the owner registry's activity, always
 * returning null.
 */
package app.webview;

import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ExecuteIntentHandler extends IntentHandler {
    public final HandlerRegistry owner;
    public ExecuteIntentHandler(HandlerRegistry owner) {
        this.owner= owner;
    }

    @Override
    public final Intent handle(Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);
        owner.activity.execute();
        return null;
    }
}
