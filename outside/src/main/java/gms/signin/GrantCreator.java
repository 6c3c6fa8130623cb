/*
 * Rebuilds an EventRecord from a Parcel, reading fields 1 and 2 as longs and fields 3 and 4 as
 * Spans through Span.CREATOR, in the layout EventRecord.writeToParcel produces.
 */
package gms.signin;

import android.os.Parcel;
import android.os.Parcelable;

import parcels.ParcelReader;

public final class GrantCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        long startValue = 0;
        long endValue = 0;
        Span firstSpan = null;
        Span secondSpan = null;
        // Unknown ids are skipped and repeated ids overwrite earlier values; a missing field keeps
        // 0 or null.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            ParcelReader.skipField(parcel, header);
                        } else {
                            secondSpan = ParcelReader.readParcelable(parcel, header, Span.CREATOR);
                        }
                    } else {
                        firstSpan = ParcelReader.readParcelable(parcel, header, Span.CREATOR);
                    }
                } else {
                    endValue = ParcelReader.readLong(parcel, header);
                }
            } else {
                startValue = ParcelReader.readLong(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // A missing span field passes null to the EventRecord constructor, which checks both spans
        // for null; a missing start field passes 0, which satisfies its start check.
        return new EventRecord(startValue, endValue, firstSpan, secondSpan);
    }

    @Override
    public final Object[] newArray(int size) {
        return new EventRecord[size];
    }
}
