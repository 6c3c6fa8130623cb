/*
 * Rebuilds a Span from a Parcel holding an int in field 1 and two longs in fields 2 and 3, passed
 * to the Span constructor in that order.
 */
package gms.signin;

import android.os.Parcel;
import android.os.Parcelable;

import parcels.ParcelReader;

public final class LongPairCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        int intValue = 0;
        long firstLong = 0;
        long secondLong = 0;
        // Reads field headers until the end offset; unknown ids are skipped, absent fields stay 0
        // and a repeated id keeps its last value.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        ParcelReader.skipField(parcel, header);
                    } else {
                        secondLong = ParcelReader.readLong(parcel, header);
                    }
                } else {
                    firstLong = ParcelReader.readLong(parcel, header);
                }
            } else {
                intValue = ParcelReader.readInt(parcel, header);
            }
        }
        // Checks that reading finished exactly at the end offset.
        ParcelReader.ensureAtEnd(parcel, end);
        return new Span(intValue, firstLong, secondLong);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Span[size];
    }
}
