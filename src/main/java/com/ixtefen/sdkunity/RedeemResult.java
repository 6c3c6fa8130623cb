/*
 * Redeem outcome for Unity: a result code and the server's response.
 */
package com.ixtefen.sdkunity;

import com.ixtefen.pay.android.data.GGRedeemResponse;

public class RedeemResult {
    public int result;
    public GGRedeemResponse response;
}
