/*
 * Parcelable creator that rebuilds JsResult objects from a Parcel and allocates JsResult arrays of
 * the requested size.
 */
package app.webview;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.JsResult;

public final class JavaScriptResultParcelCreator implements Parcelable.Creator {
	@Override
	public JsResult createFromParcel(Parcel source) {
		return new JsResult(source);
	}

	@Override
	public JsResult[] newArray(int size) {
		return new JsResult[size];
	}
}
