/*
 * Reads a ResultData from a tagged parcel. Field 1 is rebuilt with Intent.CREATOR and other fields
 * are skipped, so a missing field 1 gives a null intent.
 */
package app.games;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ResultDataCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        Intent intent = null;
        // A repeated field 1 replaces the earlier intent, so the last one read is kept.
        while (parcel.dataPosition() < end) {
            int h = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(h) != 1) {
                SafeParcelReader.skipUnknownField(parcel, h);
            } else {
                intent = SafeParcelReader.createParcelable(parcel, h, Intent.CREATOR);
            }
        }
        // Throws unless reading ended exactly at the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);

        return new ResultData(intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ResultData[size];
    }
}
