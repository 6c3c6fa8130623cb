package app.games;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Reads what GameRunToken.writeToParcel writes. If field 1 is missing, the token is null. Other
 * ids are skipped.
 */
public final class GameRunTokenCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateHeader(parcel);
        String str = null;
        while (parcel.dataPosition() < end) {
            int h = ParcelReader.readHeader(parcel);
            if (ParcelReader.getFieldId(h) != 1) {
                ParcelReader.skipField(parcel, h);
            } else {
                str = ParcelReader.createString(parcel, h);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new GameRunToken(str);
    }

    @Override
    public final Object[] newArray(int size) {
        return new GameRunToken[size];
    }
}
