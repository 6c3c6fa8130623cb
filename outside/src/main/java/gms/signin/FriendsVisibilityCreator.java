/*
 * Parcels a FriendsVisibilityStatus as a single int in field 1 and rebuilds it from that field.
 */
package gms.signin;

import android.os.Parcel;
import android.os.Parcelable;

import parcels.ParcelReader;
import parcels.ParcelWriter;

public final class FriendsVisibilityCreator implements Parcelable.Creator {
    static void writeEntity(FriendsVisibilityStatus status, Parcel parcel, int flags) {
        int start = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeInt(parcel, 1, status.getStatus());
        ParcelWriter.finishObject(parcel, start);
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        int status = 0;

        // Any field other than id 1 is skipped; if field 1 is absent the status stays 0, and if it
        // repeats the last value wins.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            if (ParcelReader.getFieldId(header) != 1) {
                ParcelReader.skipField(parcel, header);
            } else {
                status = ParcelReader.readInt(parcel, header);
            }
        }

        // Confirms that reading ended exactly at the object's end offset.
        ParcelReader.ensureAtEnd(parcel, end);
        return new FriendsVisibilityStatus(status);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FriendsVisibilityStatus[size];
    }
}
