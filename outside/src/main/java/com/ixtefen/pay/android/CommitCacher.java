package com.ixtefen.pay.android;

import android.util.Log;

import b1.g_2;
import b1.i_2;

import com.zalsabex.sdk.cache.PurchaseCommitCache;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.ixtefen.pay.android.data.ConsumeResult;

/**
 * Records the purchase only when acknowledge or consume returned true and the commit was not an
 * error. Unrecorded purchases are processed again on the next query. commitResp is non-null
 * because PurchaseCommitter builds this only after a non-error response.
 */
class CommitCacher implements g_2 {

    final PurchaseCommitter committer;
    final CommitResp commitResp;

    CommitCacher(PurchaseCommitter committer, CommitResp commitResp) {
        this.committer = committer;
        this.commitResp = commitResp;
    }

    public i_2 a(i_2 task) {
        if (task.z() || task.x()) {

        } else if (task.y()) {
            // acknowledge or consume succeeded
            if ((Boolean) task.v()) {
                if (!commitResp.isError()) {
                    // not error
                    Log.d(BillingManager.getTag(), "no commitResp.isError(), before cache, result code = " + commitResp.getResultCode());
                    PurchaseCommitCache.recordPurchase(committer.context, committer.purchase);
                }
            }
        }
        // The same result is returned whether or not the purchase was recorded.
        return i_2.t(new ConsumeResult(committer.purchase, commitResp));
    }
}
