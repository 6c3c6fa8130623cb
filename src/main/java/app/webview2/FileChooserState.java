/*
 * Bundles one file-chooser request: its chrome client, its result callback and the chooser
 * parameters.
 */
package app.webview2;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public final class FileChooserState
{
    public WebViewChromeClient holder;
    public ValueCallback filePathCallback;
    public WebChromeClient.FileChooserParams fileChooserParams;
}
