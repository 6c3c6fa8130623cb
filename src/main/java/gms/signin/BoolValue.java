package gms.signin;

import androidx.annotation.NonNull;

/**
 * Simple boolean wrapper, to use as a result for {@link SignInClient}.
 */
public final class BoolValue {

    /**
     * The constructor is private, so these two are the only instances; read the result with
     * getValue.
     */
    @NonNull
    public static final BoolValue TRUE = new BoolValue(true);
    @NonNull
    public static final BoolValue FALSE = new BoolValue(false);
    private final boolean value;

    private BoolValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return this.value;
    }
}
