/*
 * Parcelable creator that rebuilds ErrorInfo objects through their Parcel constructor and
 * allocates typed arrays.
 */
package app.webview;

import android.os.Parcel;
import android.os.Parcelable;

import model.ErrorInfo;

public final class ErrorInfoCreator implements Parcelable.Creator {
  @Override
  public Object createFromParcel(Parcel source) {
    return new ErrorInfo(source);
  }

  @Override
  public Object[] newArray(int size) {
    return new ErrorInfo[size];
  }
}
