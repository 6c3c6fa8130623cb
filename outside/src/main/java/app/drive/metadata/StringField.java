/*
 * Reads a metadata value from a Bundle as a String under the field's name; an absent key gives
 * null.
 */
package app.drive.metadata;

import android.os.Bundle;

import J3.b_2;

public class StringField extends b_2 {

    public StringField(String n, int i) {
        super(n, i);
    }

    @Override
    protected final Object b(Bundle bundle) {
        return bundle.getString(getName());
    }
}
