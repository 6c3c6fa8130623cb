/*
 * Parcelable, Gson-mapped record of an HTTP error response in a web view: web view id, status
 * code, reason phrase, failing URL, main-frame flag and a creation time. The field constructor
 * replaces null text with empty strings and stamps the time; the Parcel constructor restores each
 * field, timestamp included, in the order writeToParcel writes them.
 */
package app.webview.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview2.HttpErrorCreator;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public final class WebViewClientHttpError implements Parcelable {

    @SerializedName("webViewId")
    public int webViewId;
    @SerializedName("statusCode")
    public int statusCode;
    @SerializedName("reasonPhrase")
    public String reasonPhrase;
    @SerializedName("failingUrl")
    public String failingUrl;
    @SerializedName("isMainFrame")
    public boolean isMainFrame;
    /**
     * Epoch milliseconds from System.currentTimeMillis at field construction.
     */
    @SerializedName("timestamp")
    public long timestamp;

    public WebViewClientHttpError(int webViewId, int statusCode, String reasonPhrase, String failingUrl, boolean isMainFrame) {
        this.webViewId = webViewId;
        this.statusCode = statusCode;
        // A null reason phrase or URL becomes an empty string; for example, a null reasonPhrase
        // prints as reasonPhrase='' in toString.
        this.reasonPhrase = (reasonPhrase != null) ? reasonPhrase : "";
        this.failingUrl = (failingUrl != null) ? failingUrl : "";
        this.isMainFrame = isMainFrame;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public final String toString() {
        return String.format(Locale.getDefault(),
                "WebViewClientHttpError{webViewId=%d, statusCode=%d, reasonPhrase='%s', failingUrl='%s', isMainFrame=%s, timestamp=%d}",
                webViewId, statusCode, reasonPhrase, failingUrl, isMainFrame, timestamp);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel destination, int flags) {
        // Layout: two ints, two strings, one byte for isMainFrame, then one long.
        destination.writeInt(webViewId);
        destination.writeInt(statusCode);
        destination.writeString(reasonPhrase);
        destination.writeString(failingUrl);
        destination.writeByte((byte) (isMainFrame ? 1 : 0));
        destination.writeLong(timestamp);
    }

    public static final Creator<WebViewClientHttpError> CREATOR = new HttpErrorCreator();

    /**
     * Timestamp comes from the parcel, so the copy keeps the original time rather than the time of
     * unparcelling.
     */
    public WebViewClientHttpError(Parcel parcel) {
        this.webViewId = parcel.readInt();
        this.statusCode = parcel.readInt();
        this.reasonPhrase = parcel.readString();
        this.failingUrl = parcel.readString();
        this.isMainFrame = parcel.readByte() != 0;
        this.timestamp = parcel.readLong();
    }
}
