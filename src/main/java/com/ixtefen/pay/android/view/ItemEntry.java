/*
 * Plain row fields with no logic; data holds any object the row stands for.
 */
package com.ixtefen.pay.android.view;

/** One row of an ItemListDialog. */
public class ItemEntry {
    public int iconResId;
    public String iconUrl;
    public String title;
    public String subtitle;
    public String buttonText;
    public Object data;
}
