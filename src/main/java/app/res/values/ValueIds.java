/*
 * Holds a public, non-final static resource id that any code can reassign.
 */
package app.res.values;

public abstract class ValueIds {
	public static int resId = 0x7f120020;
}
