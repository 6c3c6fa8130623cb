/*
 * Final step after a boolean consume task: it saves the purchase to PurchaseCache only when that
 * task completed with true and the commit response is not an error, and otherwise skips caching.
 */
package com.ixtefen.pay.android;

import bolts.Continuation;
import bolts.Task;

import android.util.Log;

import com.zalsabex.sdk.cache.PurchaseCache;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.ixtefen.pay.android.data.ConsumeResult;

class ConsumeResultCacher implements Continuation {


    final PurchaseCommitter committer;
    final CommitResp resp;


    ConsumeResultCacher(PurchaseCommitter committer, CommitResp resp) {
        this.committer = committer;
        this.resp = resp;
    }

    @Override
    public Task then(Task task) {
        // consume task returns boolean
        if (!task.isFaulted() && !task.isCancelled() && task.isCompleted() && (boolean) task.getResult()) {
            // only save the cache when commit api response success
            if (!resp.isError()) {
                //cache this transaction
                Log.d(GGBillingDataSource.getTag(), "no commitResp.isError(), before cache, result code = " + resp.getResultCode());
                PurchaseCache.save(committer.context, committer.purchase);
            }
        }

        // The ConsumeResult pairing the purchase with the commit response is returned in every
        // case, so callers see the server response even when nothing was cached.
        Task output = Task.forResult(new ConsumeResult(committer.purchase, resp));

        return output;
    }
}
