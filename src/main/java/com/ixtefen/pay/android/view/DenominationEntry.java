/*
 * Adds one extra data string to the fields of ItemEntry.
 */
package com.ixtefen.pay.android.view;

/** A denomination's row, with the denomination's extra data. */
public class DenominationEntry extends ItemEntry {
    public String extraData;
}
