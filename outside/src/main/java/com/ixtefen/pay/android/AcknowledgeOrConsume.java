package com.ixtefen.pay.android;

import b1.g_2;
import b1.i_2;

/**
 * Acknowledges only when validation returned true. Every other outcome consumes the purchase.
 */
class AcknowledgeOrConsume implements g_2 {

    final PurchaseCommitter committer;

    AcknowledgeOrConsume(PurchaseCommitter committer) {
        this.committer = committer;
    }

    @Override
    public i_2 a(i_2 task) {
        if (task.z() || task.x() || !(Boolean) task.v()) {
            return BillingManager.consumePurchaseTask(committer.manager, committer.purchase);
        } else {
            return BillingManager.acknowledgePurchaseTask(committer.manager, committer.purchase);
        }
    }
}
