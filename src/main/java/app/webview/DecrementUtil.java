/*
 * Returns i minus one; only zero fails, because `throw null` raises a NullPointerException, and
 * negative values are decremented normally.
 */
package app.webview;

public abstract class DecrementUtil {
    public static int decrement(int i) {
        if (i == 0) {
            throw null;
        } else {
            return i - 1;
        }
    }
}
