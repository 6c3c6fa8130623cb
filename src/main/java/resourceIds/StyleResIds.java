/*
 * Holds two style resource ids as fixed integer constants.
 */
package resourceIds;

public final class StyleResIds {

    public final static int firstStyleId = 2131755404;
    public final static int secondStyleId = 2131755405;
}
