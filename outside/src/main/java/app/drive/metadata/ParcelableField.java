/*
 * Abstract metadata field that reads a parcelable from a Bundle under its name and casts it to
 * ReflectedParcelable; an absent key yields null.
 */
package app.drive.metadata;

import android.os.Bundle;

import com.google.android.gms.common.internal.ReflectedParcelable;

import java.util.Collection;

import J3.b_2;

public abstract class ParcelableField extends b_2 {
    public ParcelableField(String n, Collection collection, Collection collection2, int i) {
        super(n, collection, collection2, i);
    }

    @Override
    protected final Object b(Bundle bundle) {
        return (ReflectedParcelable) bundle.getParcelable(this.getName());
    }
}
