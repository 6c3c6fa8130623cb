/*
 * Queued request record holding the target web view id, the method name, an extras bundle and
 * whether a reply is expected. It also has a status slot that, unlike the other fields, can be set
 * after construction.
 */
package app.webview2;

import android.os.Bundle;

import app.webview.model.NavigationState;

public final class PendingMessage
{
    public final int webViewId;
    public final String method;
    public final Bundle extras;
    public final boolean waitForResult;
    public NavigationState status;

    public PendingMessage(int webViewId, String method, Bundle extras, boolean waitForResult)
    {
        this.webViewId = webViewId;
        this.method = method;
        this.extras = extras;
        this.waitForResult = waitForResult;
    }
}
