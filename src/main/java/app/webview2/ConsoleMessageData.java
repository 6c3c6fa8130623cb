/*
 * Gson shape of a console message sent by WebViewChromeClient.onConsoleMessage; SerializedName
 * pins each JSON key.
 */
package app.webview2;

import com.google.gson.annotations.SerializedName;

public final class ConsoleMessageData
{
    @SerializedName("lineNumber")
    public int lineNumber;

    @SerializedName("message")
    public String message;

    @SerializedName("messageLevel")
    public String messageLevel;

    @SerializedName("sourceId")
    public String sourceId;
}
