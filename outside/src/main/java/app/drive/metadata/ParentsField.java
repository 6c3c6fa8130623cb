/*
 * Field named "parents" that reads the parcelable list from a Bundle and returns it as a HashSet.
 */
package app.drive.metadata;

import android.os.Bundle;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import J3.a_2;

public final class ParentsField extends CollectionField implements a_2 {
    /**
     * Shared KeyProvider for "parentsExtraHolder", which FieldRegistry registers as a cleaner.
     */
    public static final KeyProvider parentsHolderKey = new ParentsHolderKey();

    public ParentsField(int i) {
        super("parents", Collections.emptySet(), Arrays.asList("parentsExtra", "dbInstanceId", "parentsExtraHolder"), 4100000);
    }

    @Override
    protected final Collection readCollection(Bundle bundle) {
        // Copying into a HashSet drops duplicate entries and loses list order; an absent key still
        // returns null.
        Collection readCollection = super.readCollection(bundle);
        if (readCollection == null) {
            return null;
        }
        return new HashSet(readCollection);
    }

    @Override
    protected final Object b(Bundle bundle) {
        return readCollection(bundle);
    }
}
