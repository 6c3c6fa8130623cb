package app.games;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Reads what ResultData.writeToParcel writes, where field 1 holds the Intent. A missing field
 * leaves it null. Unknown ids are skipped, and a repeat overwrites.
 */
public final class ResultDataCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateHeader(parcel);
        Intent intent = null;
        while (parcel.dataPosition() < end) {
            int h = ParcelReader.readHeader(parcel);
            if (ParcelReader.getFieldId(h) != 1) {
                ParcelReader.skipField(parcel, h);
            } else {
                intent = ParcelReader.createParcelable(parcel, h, Intent.CREATOR);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);

        return new ResultData(intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ResultData[size];
    }
}
