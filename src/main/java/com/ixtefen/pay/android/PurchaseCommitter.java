/*
 * Runs after the server commit and reads the CommitResp, which is null when the call failed, to
 * decide what happens to the Play purchase. A purchased item with a response that did not fail
 * goes through validation, then consume or acknowledge, then commit caching. Every other case
 * resolves at once with a ConsumeResult.
 */
package com.ixtefen.pay.android;

import android.content.Context;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.cache.PendingPayCache;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.ixtefen.pay.android.data.ConsumeResult;

class PurchaseCommitter implements Continuation {

    final BillingManager manager;
    final Purchase purchase;
    final Context context;

    PurchaseCommitter(BillingManager manager, Purchase purchase, Context context) {
        this.manager = manager;
        this.purchase = purchase;
        this.context = context;
    }

    public Task then(Task task) {
        CommitResp resp = (CommitResp) task.getResult();
        final Task taskWithResult = Task.forResult(new ConsumeResult(purchase, resp));
        boolean isPurchased =
                (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
        boolean isNormal = resp != null && !resp.hasFailed();
        boolean isPending = resp != null
                && (ResultCode.PENDING_TRANSACTION.getCode() == resp.getResultCode());
        Log.d(BillingManager.getTag(),
                "after doCommit, isPurchased = " + isPurchased
                        + ", isNormal = " + isNormal
                        + ", isPending = " + isPending
                        + ", rstCode = " + (resp == null ? "null" : resp.getResultCode()));
        // Both conditions must hold. A pending Play purchase or a failed commit is not consumed or
        // acknowledged here, and it is not cached as committed, so a later query can process it
        // again.
        if (isPurchased && isNormal) {
            return BillingManager.validatePurchaseTask(manager, purchase).continueWithTask(new AcknowledgeOrConsume(
                    this)).continueWithTask(new CommitCacher(this, resp));
        } else {
            // Storing the token lets processPurchases send this purchase again while Play still
            // reports it as pending, instead of skipping it with code 2.
            if (isPending) {
                PendingPayCache.getInstance(context).add(context, purchase.getPurchaseToken());
            }
            return taskWithResult;
        }
    }
}
