/*
 * Parcelable creator that rebuilds HttpError objects through their Parcel constructor and
 * allocates typed arrays of them.
 */
package app.webview;

import android.os.Parcel;
import android.os.Parcelable;

import model.HttpError;

public final class HttpErrorInfoCreator implements Parcelable.Creator {
  @Override
  public Object createFromParcel(Parcel source) {
    return new HttpError(source);
  }

  @Override
  public Object[] newArray(int size) {
    return new HttpError[size];
  }
}
