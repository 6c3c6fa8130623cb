/*
 * Reads a metadata value from a Bundle as a Long under the field's name; an absent key gives 0.
 */
package app.drive.metadata;

import android.os.Bundle;

import J3.b_2;

public class LongField extends b_2 {

    public LongField(String n, int i) {
        super(n, 4300000);
    }

    @Override
    protected final Object b(Bundle bundle) {
        return Long.valueOf(bundle.getLong(getName()));
    }
}
