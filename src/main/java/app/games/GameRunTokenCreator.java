/*
 * Reads a GameRunToken from a tagged parcel, taking field 1 as the token string and skipping every
 * other field. When field 1 is absent, the token is null.
 */
package app.games;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class GameRunTokenCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        while (parcel.dataPosition() < end) {
            int h = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(h) != 1) {
                SafeParcelReader.skipUnknownField(parcel, h);
            } else {
                str = SafeParcelReader.createString(parcel, h);
            }
        }
        // Throws unless parsing stopped exactly at the end offset from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new GameRunToken(str);
    }

    @Override
    public final Object[] newArray(int size) {
        return new GameRunToken[size];
    }
}
