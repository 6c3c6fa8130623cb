/*
 * Converts a four-field record of level, caption, detail and summary to and from a Parcel using
 * numbered fields. writeEntity frames the values inside an object header, and createFromParcel
 * reads fields back by id until the header's end, so both sides must keep the same id assignment:
 * 1 level, 2 caption, 3 detail, 4 summary.
 */
package gms.signin;

import android.os.Parcel;
import android.os.Parcelable;

import parcels.ParcelReader;
import parcels.ParcelWriter;

public final class EntityCreator implements Parcelable.Creator {
    static void writeEntity(RefreshRateModes provider, Parcel parcel, int flags) {
        int start = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeInt(parcel, 1, provider.getLevel());
        ParcelWriter.writeString(parcel, 2, provider.getCaption(), false);
        ParcelWriter.writeString(parcel, 3, provider.getDetail(), false);
        ParcelWriter.writeString(parcel, 4, provider.getSummary(), false);
        ParcelWriter.finishObject(parcel, start);
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        String caption = null;
        String detail = null;
        String summary = null;
        int level = 0;
        // Reads until the end offset taken from the header; an unknown id is skipped, a missing id
        // keeps its default of null or 0, and a repeated id overwrites the earlier value.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            ParcelReader.skipField(parcel, header);
                        } else {
                            summary = ParcelReader.readString(parcel, header);
                        }
                    } else {
                        detail = ParcelReader.readString(parcel, header);
                    }
                } else {
                    caption = ParcelReader.readString(parcel, header);
                }
            } else {
                level = ParcelReader.readInt(parcel, header);
            }
        }
        // Confirms that reading stopped exactly at the end offset.
        ParcelReader.ensureAtEnd(parcel, end);
        return new RefreshRateModes(level, caption, detail, summary);
    }

    @Override
    public final Object[] newArray(int size) {
        return new RefreshRateModes[size];
    }
}
