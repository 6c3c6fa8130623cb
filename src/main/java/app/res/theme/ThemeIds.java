/*
 * Holds a public, non-final static style id that any code can reassign.
 */
package app.res.theme;

public abstract class ThemeIds {
	public static int styleId = 0x7f1304c2;
}
