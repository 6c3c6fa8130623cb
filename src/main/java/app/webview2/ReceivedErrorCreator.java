/*
 * Parcelable creator that rebuilds WebViewClientError objects from a parcel and makes typed arrays
 * of them while unparceling.
 */
package app.webview2;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview.model.WebViewClientError;

public final class ReceivedErrorCreator implements Parcelable.Creator
{
    @Override
    public final WebViewClientError createFromParcel(final Parcel a_source) {
        return new WebViewClientError(a_source);
    }

    @Override
    public final WebViewClientError[] newArray(final int a_size) {
        return new WebViewClientError[a_size];
    }
}
