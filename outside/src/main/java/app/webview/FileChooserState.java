/*
 * Holds one pending file-chooser request: the chrome client that received it, its callback and its
 * parameters.
 */
package app.webview;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public final class FileChooserState {
    public BaseChromeClient owner;
    public ValueCallback callback;
    public WebChromeClient.FileChooserParams params;
}
