package com.ixtefen.pay.android;

class FinishPurchaseStep implements v1.g_2<Boolean, v1.i_2<Boolean>> {
    final CommitPurchaseStep step;

    FinishPurchaseStep(CommitPurchaseStep step) {
        this.step = step;
    }

    @Override
    public v1.i_2<Boolean> a(v1.i_2<Boolean> task) {
        // subscriptions are acknowledged, everything else is consumed
        if (!task.z()
                && !task.x()
                && task.v()) {
            return GGBillingDataSource.acknowledgeOf(step.billingDataSource, step.purchase);
        } else {
            return GGBillingDataSource.consumeOf(step.billingDataSource, step.purchase);
        }
    }
}
