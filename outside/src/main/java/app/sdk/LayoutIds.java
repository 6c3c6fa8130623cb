/*
 * Exposes three R layout IDs as reassignable public static fields.
 */
package app.sdk;

public abstract class LayoutIds {

    public static int dialogLayout = R.layout.dialog_layout;
    public static int itemLayout = R.layout.item_layout;
    public static int headerLayout = R.layout.header_layout;

}
