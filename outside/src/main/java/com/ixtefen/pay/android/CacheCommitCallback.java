package com.ixtefen.pay.android;

import android.util.Log;
import android.util.Pair;

import app.storage.PurchaseCache;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.networking.model.CommitResp;

/**
 * The purchase is cached only when the finish step resolved to TRUE. A failed acknowledge or
 * consume leaves it uncached so it is retried. The pair is returned either way.
 */
class CacheCommitCallback implements v1.g_2<Boolean, v1.i_2<Pair<Purchase, CommitResp>>> {
    final CommitPurchaseStep step;
    final CommitResp commitResp;

    CacheCommitCallback(CommitPurchaseStep step,
                        CommitResp commitResp) {
        this.step = step;
        this.commitResp = commitResp;
    }

    @Override
    public v1.i_2<Pair<Purchase, CommitResp>>
    a(v1.i_2<Boolean> task) {
        boolean ack = !task.z()
                && !task.x()
                && task.y()
                && task.v();
        if (ack && !commitResp.isError()) {
            Log.d(GGBillingDataSource.getTag(), "no commitResp.isError(), before cache, result code = " + commitResp.getResultCode());
            PurchaseCache.cachePurchase(step.context, step.purchase);
        }

        return v1.i_2.t(
                new Pair<>(step.purchase, commitResp));
    }
}
