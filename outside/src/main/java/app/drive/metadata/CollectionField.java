/*
 * Abstract metadata field that reads a parcelable ArrayList from a Bundle under its name.
 */
package app.drive.metadata;

import android.os.Bundle;

import java.util.Collection;

import J3.c_2;

public abstract class CollectionField extends c_2 {
    public CollectionField(String str, Collection collection, Collection collection2, int i) {
        super(str, collection, collection2, i);
    }

    /**
     * Subclasses can override this hook because b() delegates to it; it returns null when the key
     * is absent.
     */
    protected Collection readCollection(Bundle bundle) {
        return bundle.getParcelableArrayList(getName());
    }

    @Override
    protected Object b(Bundle bundle) {
        return readCollection(bundle);
    }
}
