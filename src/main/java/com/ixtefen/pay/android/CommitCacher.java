/*
 * Runs after the acknowledge or consume step. When that step completed with true and the server
 * commit response did not fail, it records the purchase in PurchaseCommitCache so later processing
 * skips it. Whatever happened, it resolves with a ConsumeResult pairing the purchase with the
 * server response, so a fault in the previous step is not passed on.
 */
package com.ixtefen.pay.android;

import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.zalsabex.sdk.cache.PurchaseCommitCache;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.ixtefen.pay.android.data.ConsumeResult;

class CommitCacher implements Continuation {

    final PurchaseCommitter committer;
    final CommitResp commitResp;

    CommitCacher(PurchaseCommitter committer, CommitResp commitResp) {
        this.committer = committer;
        this.commitResp = commitResp;
    }

    public Task then(Task task) {
        if (task.isFaulted() || task.isCancelled()) {

        } else if (task.isCompleted()) {
            // acknowledge or consume succeeded
            if ((Boolean) task.getResult()) {
                if (!commitResp.hasFailed()) {
                    // not error
                    Log.d(BillingManager.getTag(), "no commitResp.isError(), before cache, result code = " + commitResp.getResultCode());
                    PurchaseCommitCache.recordPurchase(committer.context, committer.purchase);
                }
            }
        }
        return Task.forResult(new ConsumeResult(committer.purchase, commitResp));
    }
}
