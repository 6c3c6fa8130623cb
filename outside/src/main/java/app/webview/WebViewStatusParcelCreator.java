/*
 * Parcelable creator that rebuilds FileChooserRequest objects from a Parcel and creates
 * FileChooserRequest arrays of the requested length.
 */
package app.webview;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.FileChooserRequest;

public final class WebViewStatusParcelCreator implements Parcelable.Creator {
	@Override
	public FileChooserRequest createFromParcel(Parcel source) {
		return new FileChooserRequest(source);
	}

	@Override
	public FileChooserRequest[] newArray(int size) {
		return new FileChooserRequest[size];
	}
}
