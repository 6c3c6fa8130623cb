/*
 * Parcelable creator for RootTelemetryConfiguration that walks tagged fields until the object end.
 * Fields 1, 4 and 5 are ints, fields 2 and 3 are booleans, and unknown ids are skipped.
 */
package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a RootTelemetryConfiguration from a tagged parcel. Any field missing from the parcel keeps its default of
 * false or 0.
 */
public final class StateCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        boolean firstFlag = false;
        int code = 0;
        boolean secondFlag = false;
        int firstValue = 0;
        int secondValue = 0;
        // Each header gives a field id and size, so every read advances past exactly one field
        // until the end offset from validateObjectHeader.
        while (parcel.dataPosition() < end) {
            int h = SafeParcelReader.readHeader(parcel);
            int m = SafeParcelReader.getFieldId(h);
            if (m == 1) {
                code = SafeParcelReader.readInt(parcel, h);
            } else if (m == 2) {
                firstFlag = SafeParcelReader.readBoolean(parcel, h);
            } else if (m == 3) {
                secondFlag = SafeParcelReader.readBoolean(parcel, h);
            } else if (m == 4) {
                firstValue = SafeParcelReader.readInt(parcel, h);
            } else if (m != 5) {
                SafeParcelReader.skipUnknownField(parcel, h);
            } else {
                secondValue = SafeParcelReader.readInt(parcel, h);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Constructor arguments follow field ids 1 to 5 in order. For example, a parcel holding
        // only field 4 with value 7 yields (0, false, false, 7, 0).
        return new RootTelemetryConfiguration(code, firstFlag, secondFlag, firstValue, secondValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new RootTelemetryConfiguration[size];
    }
}
