/*
 * Holds an immutable pair of long values with two Span objects and parcels them as numbered fields
 * 1 to 4, which GrantCreator reads back in the same layout. Equality and hashing cover all four
 * fields.
 */
package gms.signin;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import client.ParcelableBase;
import common.Checks;
import common.ObjectUtils;
import parcels.ParcelWriter;

/**
 * Parcelable record of two long values and two {@link Span}s.
 */
public final class EventRecord extends ParcelableBase {

    @NonNull
    public static final Parcelable.Creator<EventRecord> CREATOR = new GrantCreator();

    private final long start;
    private final long end;
    private final Span first;
    private final Span second;

    public EventRecord(long start, long end, @NonNull Span first, @NonNull Span second) {
        // Preconditions: start must not be -1 and both spans must be non-null; end has no check.
        Checks.checkArgument(start != -1);
        Checks.checkNotNull(first);
        Checks.checkNotNull(second);

        this.start = start;
        this.end = end;
        this.first = first;
        this.second = second;
    }

    @NonNull
    public Span getFirst() {
        return first;
    }

    public long getStartValue() {
        return start;
    }

    public long getEndValue() {
        return end;
    }

    @Override
    public boolean equals(Object obj) {
        // The type test comes first, so null returns false before the identity check is reached.
        if (!(obj instanceof EventRecord)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        EventRecord other = (EventRecord) obj;
        return ObjectUtils.equal(start, other.start)
                && ObjectUtils.equal(end, other.end)
                && ObjectUtils.equal(first, other.first)
                && ObjectUtils.equal(second, other.second);
    }

    @NonNull
    public Span getSecond() {
        return second;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal records get equal hashes.
        return ObjectUtils.hash(start, end, first, second);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        int begin = ParcelWriter.beginObject(dest);
        // These ids must match the ones GrantCreator reads: 1 start, 2 end, 3 first span, 4 second
        // span.
        ParcelWriter.writeLong(dest, 1, getStartValue());
        ParcelWriter.writeLong(dest, 2, getEndValue());
        ParcelWriter.writeParcelable(dest, 3, getFirst(), flags, false);
        ParcelWriter.writeParcelable(dest, 4, getSecond(), flags, false);
        ParcelWriter.finishObject(dest, begin);
    }
}
