/*
 * Parcelable creator that rebuilds ConsoleMessage objects through their Parcel constructor and
 * allocates typed arrays of them.
 */
package app.webview;

import android.os.Parcel;
import android.os.Parcelable;

import model.ConsoleMessage;

public final class ConsoleMessageCreator implements Parcelable.Creator {
  @Override
  public Object createFromParcel(Parcel source) {
    return new ConsoleMessage(source);
  }

  @Override
  public Object[] newArray(int size) {
    return new ConsoleMessage[size];
  }
}
