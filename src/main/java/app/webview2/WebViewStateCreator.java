package app.webview2;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview.model.NavigationState;

/**
 * Parcelable creator that rebuilds NavigationState objects from a parcel and makes typed arrays of
 * the requested size.
 */
public final class WebViewStateCreator implements Parcelable.Creator
{
    @Override
    public final NavigationState createFromParcel(final Parcel a_source) {
        return new NavigationState(a_source);
    }

    @Override
    public final NavigationState[] newArray(final int a_size) {
        return new NavigationState[a_size];
    }
}
