/*
 * Parcelable creator that rebuilds a zzc by walking parcel fields until the end position obtained
 * from a_2.M.
 */
package app.drive.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.metadata.internal.zzc;

import y3.a_2;

public final class CustomPropertyKeyCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.M(parcel);
        CustomPropertyKey customPropertyKey = null;
        String str = null;
        while (parcel.dataPosition() < end) {
            int header = a_2.D(parcel);
            int fieldId = a_2.w(header);
            // Id 2 is read with CustomPropertyKey.CREATOR, id 3 as a string, and any other id is
            // handed to a_2.L; a field missing from the parcel stays null.
            if (fieldId == 2) {
                customPropertyKey = (CustomPropertyKey) a_2.p(parcel, header, CustomPropertyKey.CREATOR);
            } else if (fieldId != 3) {
                a_2.L(parcel, header);
            } else {
                str = a_2.q(parcel, header);
            }
        }
        a_2.v(parcel, end);
        return new zzc(customPropertyKey, str);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zzc[i];
    }
}
