/*
 * Loads a file into a web view by passing the web_view_id and file_name extras to the static
 * loadFile. The intent that loadFile returns becomes this command's reply.
 */
package app.webview2;

import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class LoadFileCommand extends IntentCommand
{
    public final JsHandlerMap holder;

    public LoadFileCommand(JsHandlerMap holder)
    {
        this.holder = holder;
    }

    @Override
    public final Intent execute(Intent intent)
    {
        UnityWebViewActivity.logIntent("execute intent",intent);

        int webViewId = intent.getIntExtra("web_view_id",-1);
        // If the extra is absent, the file name is null and is forwarded as is.
        String rel_path = intent.getStringExtra("file_name");

        return UnityWebViewActivity.loadFile(holder.activity, webViewId, rel_path);
    }
}
