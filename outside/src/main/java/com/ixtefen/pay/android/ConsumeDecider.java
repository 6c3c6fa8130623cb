package com.ixtefen.pay.android;

import S0.g_2;
import S0.i_2;

// what if acknowledge fails because the server-side is not updated yet?
class ConsumeDecider implements g_2 {
    final PurchaseCommitter committer;

    ConsumeDecider(PurchaseCommitter committer) {
        this.committer = committer;
    }

    /**
     * A confirmed subscription is acknowledged so it stays owned. Anything else, including a
     * failed or cancelled check, is consumed.
     */
    @Override
    public i_2 a(i_2 task) {
        i_2 consumeTask = null;
        if (!task.z() && !task.x() && (boolean) task.v()) {
            // subscription is confirmed to be valid
            // acknowledge it
            consumeTask = GGBillingDataSource.acknowledgePurchaseTask(committer.billingDataSource, committer.purchase);
        } else {
            consumeTask = GGBillingDataSource.consumePurchaseTask(committer.billingDataSource, committer.purchase);
        }

        return consumeTask;
    }
}
