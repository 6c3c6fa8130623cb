/*
 * Parcelable creator that rebuilds a zzq from a string, a long and an int read from parcel fields
 * 2, 3 and 4.
 */
package app.drive.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.metadata.internal.zzq;

import y3.a_2;

public final class LongKeyCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.M(parcel);
        String str = null;
        long longValue = 0;
        // Defaults stand when a field is missing: null for the string, 0 for the long and -1 for
        // the int; any other id is handed to a_2.L.
        int intValue = -1;
        while (parcel.dataPosition() < end) {
            int header = a_2.D(parcel);
            int fieldId = a_2.w(header);
            if (fieldId == 2) {
                str = a_2.q(parcel, header);
            } else if (fieldId == 3) {
                longValue = a_2.H(parcel, header);
            } else if (fieldId != 4) {
                a_2.L(parcel, header);
            } else {
                intValue = a_2.F(parcel, header);
            }
        }
        a_2.v(parcel, end);
        return new zzq(str, longValue, intValue);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zzq[i];
    }
}
