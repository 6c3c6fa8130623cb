/*
 * Holds a response's id, callback, error and value, mapped by Gson under the same JSON names and
 * copied through a Parcel as four strings in that order.
 */
package app.webview.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview2.JsonResultCreator;

import com.google.gson.annotations.SerializedName;

public final class JsResponse implements Parcelable {

    @SerializedName("id")
    public String id;
    @SerializedName("callback")
    public String callback;
    @SerializedName("error")
    public String error;
    @SerializedName("value")
    public String value;
    public JsResponse() {}

    /**
     * Order must match writeToParcel; since all four values are strings, a mismatch raises no
     * error and just moves values between fields, for example error into value.
     */
    public JsResponse(Parcel input) {
        this.id = input.readString();
        this.callback = input.readString();
        this.error = input.readString();
        this.value = input.readString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel destination, int flags) {
        destination.writeString(this.id);
        destination.writeString(this.callback);
        destination.writeString(this.error);
        destination.writeString(this.value);
    }

    public static final Creator<JsResponse> CREATOR = new JsonResultCreator();
}
