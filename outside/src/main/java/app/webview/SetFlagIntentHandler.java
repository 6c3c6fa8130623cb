/*
 * Handles its request by setting the activity's flag to true and returns no result intent.
 */
package app.webview;

import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class SetFlagIntentHandler extends IntentHandler {

    public final HandlerRegistry host;

    public SetFlagIntentHandler(HandlerRegistry host) {
        this.host = host;
    }

    @Override
    public final Intent execute(Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);
        host.activity.flag = true;
        return null;
    }
}
