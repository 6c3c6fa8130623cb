package app.games;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.ObjectUtils;
import parcel.BaseParcelable;
import parcel.ParcelWriter;

/**
 * Parcelable holder for one result Intent, which may be null. Equality delegates to the Intent,
 * and the hash is 0 when the Intent is null.
 */
public final class ResultData extends BaseParcelable {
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
        return ObjectUtils.equal(intent, resultData.intent);
    }

    @Override
    public final int hashCode() {
        Intent intent = this.intent;
        return intent != null ? intent.hashCode() : 0;
    }

    @Override
    public final String toString() {
        return ObjectUtils.toStringHelper(this).add("resultData", intent).toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginHeader(parcel);
        // Field id 1 must match what ResultDataCreator reads. The caller's flags are passed on
        // when the Intent is written.
        ParcelWriter.writeParcelable(parcel, 1, intent, flags, false);
        ParcelWriter.finishHeader(parcel, start);
    }
}
