/*
 * Reads a metadata value from a Bundle as a Boolean under getName(); an absent key yields false,
 * which is Bundle.getBoolean's default.
 */
package app.drive.metadata;

import android.os.Bundle;

import java.util.Collection;

import J3.b_2;

public class BooleanField extends b_2 {

    public BooleanField(String n, int i) {
        super(n, i);
    }

    public BooleanField(String str, Collection collection, Collection collection2, int i) {
        super(str, collection, collection2, 7000000);
    }

    @Override
    protected final Object b(Bundle bundle) {
        return Boolean.valueOf(bundle.getBoolean(getName()));
    }
}
