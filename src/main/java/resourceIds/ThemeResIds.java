/*
 * Holds four theme resource ids as fixed integer constants with consecutive values.
 */
package resourceIds;

public final class ThemeResIds {
    public final static int firstThemeId = 2131492896;
    public final static int secondThemeId = 2131492897;
    public final static int thirdThemeId = 2131492898;
    public final static int fourthThemeId = 2131492899;
}
