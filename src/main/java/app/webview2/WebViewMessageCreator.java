/*
 * Parcelable creator for JsRequest: it rebuilds an instance through its Parcel constructor and
 * allocates typed arrays of the requested size.
 */
package app.webview2;

import android.os.Parcel;
import android.os.Parcelable;

public final class WebViewMessageCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel source)
    {
        return new app.webview.model.JsRequest(source);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new app.webview.model.JsRequest[size];
    }
}
