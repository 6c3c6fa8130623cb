/*
 * JSON form of one console message; Gson maps each field to the key of the same name: text,
 * source, line and level.
 */
package app.webview;

import com.google.gson.annotations.SerializedName;

public final class ConsoleMessage {
    @SerializedName("message")
    public String message;
    @SerializedName("sourceId")
    public String sourceId;
    @SerializedName("lineNumber")
    public int lineNumber;
    @SerializedName("messageLevel")
    public String messageLevel;
}
