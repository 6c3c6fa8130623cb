/*
 * Parcelable, Gson-mapped record of a web view load error: web view id, error code, message,
 * failing URL, whether the main frame failed, and a creation time. The field constructor replaces
 * null text with empty strings and stamps the time, while the Parcel constructor restores every
 * field, timestamp included, in writeToParcel's order.
 */
package app.webview.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview2.ReceivedErrorCreator;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public final class WebViewClientError implements Parcelable {

    @SerializedName("webViewId")
    public int webViewId;
    @SerializedName("errorCode")
    public int errorCode;
    @SerializedName("errorMessage")
    public String errorMessage;
    @SerializedName("failingUrl")
    public String failingUrl;
    @SerializedName("isMainFrame")
    public boolean isMainFrame;
    /**
     * Epoch milliseconds from System.currentTimeMillis at the moment the field constructor ran.
     */
    @SerializedName("timestamp")
    public long timestamp;

    public WebViewClientError(int webViewId, int errorCode, String errorMessage, String failingUrl, boolean isMainFrame) {
        this.webViewId = webViewId;
        this.errorCode = errorCode;
        // Null becomes an empty string, so toString prints errorMessage='' rather than 'null' for
        // a null argument.
        this.errorMessage = (errorMessage != null) ? errorMessage : "";
        this.failingUrl = (failingUrl != null) ? failingUrl : "";
        this.isMainFrame = isMainFrame;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public final String toString() {
        // Formats with the default locale, so the %d digits follow that locale.
        return String.format(Locale.getDefault(),
                "WebViewClientError{webViewId=%d, errorCode=%d, errorMessage='%s', failingUrl='%s', isMainFrame=%s, timestamp=%d}",
                webViewId, errorCode, errorMessage, failingUrl, isMainFrame, timestamp);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel destination, int flags) {
        destination.writeInt(webViewId);
        destination.writeInt(errorCode);
        destination.writeString(errorMessage);
        destination.writeString(failingUrl);
        destination.writeByte((byte) (isMainFrame ? 1 : 0));
        destination.writeLong(timestamp);
    }

    public static final Creator<WebViewClientError> CREATOR = new ReceivedErrorCreator();

    /**
     * Restores timestamp from the parcel instead of restamping it, so a copy keeps the original
     * time.
     */
    public WebViewClientError(Parcel parcel) {
        this.webViewId = parcel.readInt();
        this.errorCode = parcel.readInt();
        this.errorMessage = parcel.readString();
        this.failingUrl = parcel.readString();
        this.isMainFrame = parcel.readByte() != 0;
        this.timestamp = parcel.readLong();
    }
}
