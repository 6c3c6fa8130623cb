/*
 * Rebate options for Unity: a result code and the options as an array.
 */
package com.ixtefen.sdkunity;

import com.ixtefen.pay.android.ndk.RebateOptionItem;

public class GetRebateOptionsResult {
    public int result;
    public RebateOptionItem[] options;
}
