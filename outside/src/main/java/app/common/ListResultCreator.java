package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import parcel.ParcelReader;

/**
 * Rebuilds a ListResult. When field 2 is absent the list stays null rather than empty, and the
 * code stays 0.
 */
public final class ListResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateHeader(parcel);
        ArrayList list = null;
        int code = 0;
        // Unknown field ids are skipped, and a repeated id replaces the earlier value.
        while (parcel.dataPosition() < end) {
            int h = ParcelReader.readHeader(parcel);
            int m = ParcelReader.getFieldId(h);
            if (m == 1) {
                code = ParcelReader.readInt(parcel, h);
            } else if (m == 2) {
                list = ParcelReader.createTypedList(parcel, h, ListEntry.CREATOR);
            } else {
                ParcelReader.skipField(parcel, h);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new ListResult(code, list);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ListResult[size];
    }
}
