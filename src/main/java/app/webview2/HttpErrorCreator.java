/*
 * Parcelable creator that rebuilds WebViewClientHttpError objects from a parcel and makes typed
 * arrays of them while unparceling.
 */
package app.webview2;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview.model.WebViewClientHttpError;

public final class HttpErrorCreator implements Parcelable.Creator
{
    @Override
    public final WebViewClientHttpError createFromParcel(final Parcel a_source) {
        return new WebViewClientHttpError(a_source);
    }

    @Override
    public final WebViewClientHttpError[] newArray(final int a_size) {
        return new WebViewClientHttpError[a_size];
    }
}
