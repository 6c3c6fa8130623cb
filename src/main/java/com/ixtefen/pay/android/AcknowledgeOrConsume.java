/*
 * Chooses the final Play Billing step for a purchase. If the previous validation task failed, was
 * cancelled or returned false, the purchase is consumed; otherwise it is only acknowledged.
 */
package com.ixtefen.pay.android;

import bolts.Continuation;
import bolts.Task;

class AcknowledgeOrConsume implements Continuation {

    final PurchaseCommitter committer;

    AcknowledgeOrConsume(PurchaseCommitter committer) {
        this.committer = committer;
    }

    @Override
    public Task then(Task task) {
        if (task.isFaulted() || task.isCancelled() || !(Boolean) task.getResult()) {
            return BillingManager.consumePurchaseTask(committer.manager, committer.purchase);
        } else {
            return BillingManager.acknowledgePurchaseTask(committer.manager, committer.purchase);
        }
    }
}
