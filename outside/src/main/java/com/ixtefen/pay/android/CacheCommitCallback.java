/*
 * Runs after the purchase-finishing task and stores the purchase in the local purchase cache only
 * when that task succeeded with true and the server commit response is not an error. Either way,
 * it hands the purchase and commit response on unchanged as the next task's result.
 */
package com.ixtefen.pay.android;

import android.util.Log;
import android.util.Pair;

import app.storage.PurchaseCache;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.networking.model.CommitResp;

class CacheCommitCallback implements bolts.Continuation<Boolean, bolts.Task<Pair<Purchase, CommitResp>>> {
    /**
     * Supplies the context and purchase used for caching and for the returned pair.
     */
    final CommitPurchaseStep step;
    final CommitResp commitResp;

    CacheCommitCallback(CommitPurchaseStep step,
                        CommitResp commitResp) {
        this.step = step;
        this.commitResp = commitResp;
    }

    @Override
    public bolts.Task<Pair<Purchase, CommitResp>>
    then(bolts.Task<Boolean> task) {
        // A faulted, cancelled or unfinished task counts as not acknowledged, so nothing is
        // cached.
        boolean ack = !task.isFaulted()
                && !task.isCancelled()
                && task.isCompleted()
                && task.getResult();
        if (ack && !commitResp.isError()) {
            Log.d(GGBillingDataSource.getTag(), "no commitResp.isError(), before cache, result code = " + commitResp.getResultCode());
            PurchaseCache.cachePurchase(step.context, step.purchase);
        }

        // Returned even when caching was skipped, so callers still get the commit response.
        return bolts.Task.forResult(
                new Pair<>(step.purchase, commitResp));
    }
}
