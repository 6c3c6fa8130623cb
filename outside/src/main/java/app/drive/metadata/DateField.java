/*
 * Reads a Bundle long under the field's name as a Date; an absent key gives 0, the epoch.
 */
package app.drive.metadata;

import android.os.Bundle;

import java.util.Date;

import J3.e_2;

public abstract class DateField extends e_2 {
    public DateField(String n, int i) {
        super(n, i);
    }

    @Override
    protected final Object b(Bundle bundle) {
        return new Date(bundle.getLong(getName()));
    }
}
