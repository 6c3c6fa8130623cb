/*
 * Exposes five R view IDs as reassignable public static int fields.
 */
package app.sdk;

public abstract class ViewIds {

    public static int titleId = R.id.title;
    public static int iconId = R.id.icon;
    public static int listId = R.id.list;
    public static int footerId = R.id.footer;
    public static int emptyId = R.id.empty;

}
