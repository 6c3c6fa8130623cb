/*
 * Decides what follows a server commit for one purchase. A purchase in state 1 with a non-error
 * response goes through a check, then FinishPurchaseStep, then CacheCommitCallback. A
 * pending-transaction result marks the purchase for a later check instead. Any other outcome
 * returns the purchase and response at once.
 */
package com.ixtefen.pay.android;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import app.storage.PendingPayCache;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.networking.model.CommitResp;

import com.zalsabex.sdk.networking.ResultCode;

class CommitPurchaseStep implements bolts.Continuation<CommitResp, bolts.Task<Pair<Purchase, CommitResp>>> {
    /**
     * Fields are package-visible because the chained callbacks read them through this step.
     */
    final GGBillingDataSource billingDataSource;
    final Purchase purchase;
    final Context context;

    CommitPurchaseStep(GGBillingDataSource billingDataSource,
                       Purchase purchase, Context context) {
        this.billingDataSource = billingDataSource;
        this.purchase = purchase;
        this.context = context;
    }

    @Override
    public bolts.Task<Pair<Purchase, CommitResp>>
    then(bolts.Task<CommitResp> task) {
        // The response may be null, and then every flag below is false.
        CommitResp commitResp = task.getResult();

        // Default result, replaced only on the purchased-and-normal path.
        bolts.Task<Pair<Purchase, CommitResp>> resultTask =
                bolts.Task.forResult(
                        new Pair<>(purchase, commitResp));

        // purchase state 1: purchased
        boolean isPurchased =
                purchase.d() == 1;
        boolean isNormal = commitResp != null && !commitResp.isError();
        // Checked apart from isError, so a pending code is only acted on when the first branch
        // does not match.
        boolean isPending = commitResp != null
                && ResultCode.PENDING_TRANSACTION.getCode() == commitResp.getResultCode();
        Log.d(GGBillingDataSource.getTag(),
                "after doCommit, isPurchased = " + isPurchased
                        +
                        ", isNormal = " + isNormal +
                        ", isPending = " + isPending +
                        ", rstCode = " + (commitResp != null ? commitResp.getResultCode() : "null"));

        if (isPurchased && isNormal) {
            // Each later step receives this step or the response, so the cache write runs only
            // after finishing.
            resultTask = GGBillingDataSource.checkPurchaseOf(billingDataSource, purchase)
                    .continueWithTask(new FinishPurchaseStep(this))
                    .continueWithTask(new CacheCommitCallback(this, commitResp));
        } else if (isPending) {
            // Do not consume for pending transaction, mark it for a later check
            PendingPayCache.getInstance(context)
                    .markRequested(context, purchase.e());
        }

        // Already completed unless the chained path was taken.
        return resultTask;
    }
}
