/*
 * Holds a request's web view id, code, callback and id, mapped by Gson under the same JSON names
 * and copied through a Parcel as one int followed by three strings.
 */
package app.webview.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview2.WebViewMessageCreator;

import com.google.gson.annotations.SerializedName;

public final class JsRequest implements Parcelable {

    @SerializedName("webViewId")
    public int webViewId;
    @SerializedName("code")
    public String code;
    @SerializedName("callback")
    public String callback;
    @SerializedName("id")
    public String id;
    public JsRequest() {}

    /**
     * Reads in exactly the order writeToParcel writes; swapping any two reads would shift the
     * strings into the wrong fields.
     */
    public JsRequest(Parcel input) {
        this.webViewId = input.readInt();
        this.code = input.readString();
        this.callback = input.readString();
        this.id = input.readString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel destination, int flags) {
        destination.writeInt(this.webViewId);
        destination.writeString(this.code);
        destination.writeString(this.callback);
        destination.writeString(this.id);
    }

    public static final Creator<JsRequest> CREATOR = new WebViewMessageCreator();

}
