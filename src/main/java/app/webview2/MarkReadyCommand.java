/*
 * Marks the activity as ready by setting its ready field. It produces no reply, so execute returns
 * null.
 */
package app.webview2;

import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class MarkReadyCommand extends IntentCommand
{
    public final JsHandlerMap holder;

    public MarkReadyCommand(JsHandlerMap holder)
    {
        this.holder = holder;
    }

    @Override
    public final Intent execute(Intent intent)
    {
        UnityWebViewActivity.logIntent("execute intent",intent);
        this.holder.activity.ready = true;
        return null;
    }
}
