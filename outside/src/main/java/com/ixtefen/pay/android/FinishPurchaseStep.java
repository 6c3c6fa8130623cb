/*
 * Finishes a purchase after its check: a true check result acknowledges it, anything else consumes
 * it, and the returned Boolean task decides whether the purchase is cached later.
 */
package com.ixtefen.pay.android;

class FinishPurchaseStep implements bolts.Continuation<Boolean, bolts.Task<Boolean>> {
    final CommitPurchaseStep step;

    FinishPurchaseStep(CommitPurchaseStep step) {
        this.step = step;
    }

    @Override
    public bolts.Task<Boolean> then(bolts.Task<Boolean> task) {
        // subscriptions are acknowledged, everything else is consumed
        if (!task.isFaulted()
                && !task.isCancelled()
                && task.getResult()) {
            return GGBillingDataSource.acknowledgeOf(step.billingDataSource, step.purchase);
        } else {
            // Faulted or cancelled checks land here too, so they are consumed.
            return GGBillingDataSource.consumeOf(step.billingDataSource, step.purchase);
        }
    }
}
