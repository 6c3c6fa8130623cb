/*
 * Immutable value holding a rebate id, an app point count and a remaining-days count, each set
 * once in the constructor.
 */
package com.ixtefen.pay.android.data;

public class GGRedeemResultItem {

    public GGRedeemResultItem(long rebateId,
               int appPoint,
               int remainingDays) {
        this.rebateId = rebateId;
        this.appPoint = appPoint;
        this.remainingDays = remainingDays;
    }

    private final long rebateId;
    private final int appPoint;
    private final int remainingDays;
}
