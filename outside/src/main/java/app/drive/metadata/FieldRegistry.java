/*
 * Builds a static registry of metadata fields keyed by name and a registry of KeyProvider cleaners
 * keyed by their key. Both are filled once in the static initializer and then read through
 * findField. Both register methods throw on a duplicate, and because they run during class
 * initialization, a duplicate makes the class fail to initialize.
 */
package app.drive.metadata;

import com.google.android.gms.internal.drive.L_2;
import com.google.android.gms.internal.drive.Y_2;
import com.google.android.gms.internal.drive.a0_2;
import com.google.android.gms.internal.drive.i0_2;

import java.util.HashMap;
import java.util.Map;

import J3.a_2;

public abstract class FieldRegistry {
    /**
     * Written only from the static initializer; after that the maps are only read.
     */
    private static final Map<String, a_2> fieldsByName = new HashMap<>();
    private static final Map<String, KeyProvider> cleanersByKey = new HashMap<>();

    private static void registerKeyCleaner(KeyProvider cleaner) {
        // put() inserts before it reports the earlier entry, so when a duplicate is found the map
        // already holds the new cleaner.
        KeyProvider keyProvider = cleanersByKey.put(cleaner.key(), cleaner);
        if (keyProvider != null) {
            String key = cleaner.key();
            // The capacity is the key length plus 46, the combined length of the two fixed text
            // parts (18 + 28).
            StringBuilder sb = new StringBuilder(String.valueOf(key).length() + 46);
            sb.append("A cleaner for key ").append(key).append(" has already been registered");
            throw new IllegalStateException(sb.toString());
        }
    }

    private static void registerField(a_2 field) {
        if (fieldsByName.containsKey(field.getName())) {
            throw new IllegalArgumentException(String.valueOf(field.getName()).length() != 0 ? "Duplicate field name registered: ".concat(String.valueOf(field.getName())) : new String("Duplicate field name registered: "));
        }
        fieldsByName.put(field.getName(), field);
    }

    /**
     * Returns null for a name that was never registered.
     */
    public static a_2 findField(String fullPropertyKey) {
        return fieldsByName.get(fullPropertyKey);
    }

    static {
        registerField(L_2.a);
        registerField(L_2.G);
        registerField(L_2.x);
        registerField(L_2.E);
        registerField(L_2.H);
        registerField(L_2.n);
        registerField(L_2.m);
        registerField(L_2.o);
        registerField(L_2.p);
        registerField(L_2.q);
        registerField(L_2.k);
        registerField(L_2.s);
        registerField(L_2.t);
        registerField(L_2.u);
        registerField(L_2.C);
        registerField(L_2.b);
        registerField(L_2.z);
        registerField(L_2.d);
        registerField(L_2.l);
        registerField(L_2.e);
        registerField(L_2.f);
        registerField(L_2.g);
        registerField(L_2.h);
        registerField(L_2.w);
        registerField(L_2.r);
        registerField(L_2.y);
        registerField(L_2.A);
        registerField(L_2.B);
        registerField(L_2.D);
        registerField(L_2.I);
        registerField(L_2.J);
        registerField(L_2.j);
        registerField(L_2.i);
        registerField(L_2.F);
        registerField(L_2.v);
        registerField(L_2.c);
        registerField(L_2.K);
        registerField(L_2.L);
        registerField(L_2.M);
        registerField(L_2.N);
        registerField(L_2.O);
        registerField(L_2.P);
        registerField(L_2.Q);
        registerField(a0_2.a);
        registerField(a0_2.c);
        registerField(a0_2.d);
        registerField(a0_2.e);
        registerField(a0_2.b);
        registerField(a0_2.f);
        registerField(i0_2.a);
        registerField(i0_2.b);
        // Key "parentsExtraHolder", which also appears in the name list ParentsField passes to its
        // superclass.
        registerKeyCleaner(ParentsField.parentsHolderKey);
        registerKeyCleaner(Y_2.e);
    }
}
