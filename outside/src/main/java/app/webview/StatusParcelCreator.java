/*
 * Parcelable creator that reads WebViewState objects back from a Parcel and allocates WebViewState
 * arrays of a given size.
 */
package app.webview;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.WebViewState;

public final class StatusParcelCreator implements Parcelable.Creator {
	@Override
	public WebViewState createFromParcel(Parcel source) {
		return new WebViewState(source);
	}

	@Override
	public WebViewState[] newArray(int size) {
		return new WebViewState[size];
	}
}
