package app.webview2;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview.model.ViewConfig;

/**
 * Parcelable creator for ViewConfig that builds each instance from a parcel and typed arrays of
 * the requested size.
 */
public final class IntentHandlerCreator implements Parcelable.Creator
{
    @Override
    public final ViewConfig createFromParcel(final Parcel a_source) {
        return new ViewConfig(a_source);
    }

    @Override
    public final ViewConfig[] newArray(final int a_size) {
        return new ViewConfig[a_size];
    }
}
