/*
 * Safe-parcelable holder for one Intent, which is written as field 1 and read back by
 * ResultDataCreator. Equality, hash and string form depend only on that Intent.
 */
package app.games;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ResultData extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResultData> CREATOR = new ResultDataCreator();

    private final Intent intent;

    public static ResultData fromIntent(Intent intent) {
        return new ResultData(intent);
    }

    ResultData(Intent intent) {
        this.intent = intent;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResultData)) {
            return false;
        }
        ResultData resultData = (ResultData) o;
        // Intent does not override equals, so two holders are equal only when they share the same
        // Intent object or both hold null.
        return Objects.equal(intent, resultData.intent);
    }

    @Override
    public final int hashCode() {
        Intent intent = this.intent;
        // A null intent hashes to 0; otherwise the Intent's own identity hash is used, which
        // matches equals.
        return intent != null ? intent.hashCode() : 0;
    }

    @Override
    public final String toString() {
        return Objects.toStringHelper(this).add("resultData", intent).toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // With writeNull set to false, a null intent leaves field 1 out and reads back as null.
        SafeParcelWriter.writeParcelable(parcel, 1, intent, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
