package com.ixtefen.pay.android;

import bolts.Continuation;
import bolts.Task;

// what if acknowledge fails because the server-side is not updated yet?
class ConsumeDecider implements Continuation {
    final PurchaseCommitter committer;

    ConsumeDecider(PurchaseCommitter committer) {
        this.committer = committer;
    }

    /**
     * A confirmed subscription is acknowledged so it stays owned. Anything else, including a
     * failed or cancelled check, is consumed.
     */
    @Override
    public Task then(Task task) {
        Task consumeTask = null;
        if (!task.isFaulted() && !task.isCancelled() && (boolean) task.getResult()) {
            // subscription is confirmed to be valid
            // acknowledge it
            consumeTask = GGBillingDataSource.acknowledgePurchaseTask(committer.billingDataSource, committer.purchase);
        } else {
            consumeTask = GGBillingDataSource.consumePurchaseTask(committer.billingDataSource, committer.purchase);
        }

        return consumeTask;
    }
}
