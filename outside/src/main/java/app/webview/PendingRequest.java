/*
 * Records one queued request: its ID, action, extras and whether a result is awaited, plus a state
 * attached after construction.
 */
package app.webview;

import android.os.Bundle;

import model.WebViewState;

public final class PendingRequest {
    public final int requestId;
    public final String action;
    public final Bundle extras;
    public final boolean waitForResult;
    /**
     * Unlike the other fields it is not final, so it is assigned after creation.
     */
    public WebViewState state;

    public PendingRequest(int requestId, String action, Bundle extras, boolean waitForResult) {
        this.requestId = requestId;
        this.action = action;
        this.extras = extras;
        this.waitForResult = waitForResult;
    }
}
