/*
 * Result of a redeem call: a result code, the redeemed items and their total.
 */
package com.ixtefen.pay.android.data;

import java.util.List;

public class GGRedeemResponse {
    public int result;
    public List<GGRedeemResultItem> redeemList;
    public int totalRedeemed;
}
