/*
 * Reads a string ArrayList from a Bundle under the field's name, and passes that name alone as its
 * one-element collection.
 */
package app.drive.metadata;

import android.os.Bundle;

import java.util.Collections;

import J3.c_2;

public final class StringListField extends c_2 {
    public StringListField(String n, int i) {
        super(n, Collections.singleton(n), Collections.emptySet(), 4300000);
    }

    @Override
    protected final Object b(Bundle bundle) {
        return bundle.getStringArrayList(getName());
    }
}
