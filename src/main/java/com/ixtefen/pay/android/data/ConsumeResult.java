/*
 * Records what became of one consumed purchase. The public constructor stores the server's
 * CommitResp with a skip reason of 0. withErrorCode stores the given reason with no CommitResp, so
 * a null commitResp marks a skipped purchase.
 */
package com.ixtefen.pay.android.data;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.networking.model.CommitResp;

/**
 * What became of one purchase: the server's commit answer, or the reason it was skipped (0 when
 * it was not).
 */
public class ConsumeResult {
    public final Purchase purchase;
    public final CommitResp commitResp;
    public final int skippedReason;

    public ConsumeResult(Purchase purchase, CommitResp commitResp) {
        this(purchase, commitResp, 0);
    }

    private ConsumeResult(Purchase purchase, CommitResp commitResp, int skippedReason) {
        this.purchase = purchase;
        this.commitResp = commitResp;
        this.skippedReason = skippedReason;
    }

    public static ConsumeResult withErrorCode(Purchase purchase, int skippedReason) {
        return new ConsumeResult(purchase, null, skippedReason);
    }
}
