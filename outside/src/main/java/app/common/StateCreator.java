package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Rebuilds a State from a tagged parcel. Any field missing from the parcel keeps its default of
 * false or 0.
 */
public final class StateCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateHeader(parcel);
        boolean firstFlag = false;
        int code = 0;
        boolean secondFlag = false;
        int firstValue = 0;
        int secondValue = 0;
        // Fields may arrive in any order. A repeated id overwrites the earlier value, and unknown
        // ids are skipped rather than rejected.
        while (parcel.dataPosition() < end) {
            int h = ParcelReader.readHeader(parcel);
            int m = ParcelReader.getFieldId(h);
            if (m == 1) {
                code = ParcelReader.readInt(parcel, h);
            } else if (m == 2) {
                firstFlag = ParcelReader.readBoolean(parcel, h);
            } else if (m == 3) {
                secondFlag = ParcelReader.readBoolean(parcel, h);
            } else if (m == 4) {
                firstValue = ParcelReader.readInt(parcel, h);
            } else if (m != 5) {
                ParcelReader.skipField(parcel, h);
            } else {
                secondValue = ParcelReader.readInt(parcel, h);
            }
        }
        // Confirms that reading stopped exactly at the end declared in the header.
        ParcelReader.ensureAtEnd(parcel, end);
        return new State(code, firstFlag, secondFlag, firstValue, secondValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new State[size];
    }
}
