/*
 * Parcelable creator that reads a TelemetryData from a tagged parcel. Field 1 is the code and
 * field 2 a list of MethodInvocation; any other field id is skipped.
 */
package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a TelemetryData. When field 2 is absent the list stays null rather than empty, and the
 * code stays 0.
 */
public final class ListResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList list = null;
        int code = 0;
        // Fields may come in any order, and a repeated field overwrites the earlier value. For
        // example, two field-1 entries of 3 and then 5 give code 5.
        while (parcel.dataPosition() < end) {
            int h = SafeParcelReader.readHeader(parcel);
            int m = SafeParcelReader.getFieldId(h);
            if (m == 1) {
                code = SafeParcelReader.readInt(parcel, h);
            } else if (m == 2) {
                list = SafeParcelReader.createTypedList(parcel, h, MethodInvocation.CREATOR);
            } else {
                SafeParcelReader.skipUnknownField(parcel, h);
            }
        }
        // Throws unless the read position ended exactly at the object end taken from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new TelemetryData(code, list);
    }

    /**
     * Lets the platform allocate typed TelemetryData arrays.
     */
    @Override
    public final Object[] newArray(int size) {
        return new TelemetryData[size];
    }
}
