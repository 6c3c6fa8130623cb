/*
 * Returns value minus one; zero raises NullPointerException via throw null.
 */
package app.webview2;

public abstract class IndexUtil
{
    public static int decrementNonZero(int value)
    {
        if (value == 0)
        {
            throw null;
        }

        return value - 1;
    }
}
