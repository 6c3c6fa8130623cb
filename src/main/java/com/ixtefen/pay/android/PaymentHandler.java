/*
 * Subclasses supply the name, icon and purchase, and the base class holds the bound channel, which
 * only code in this package can set. In this package's use, the purchase task's result is a
 * TransactionInfo, and onDestroy is called once the handler is done.
 */
package com.ixtefen.pay.android;

import android.app.Activity;
import android.content.Context;

import bolts.Task;

import com.ixtefen.pay.android.data.GGPayment;

import java.io.Serializable;

/**
 * A payment channel's way to pay: its name and icon, and the purchase of a product, whose task
 * ends with the TransactionInfo of the payment.
 */
public abstract class PaymentHandler implements Serializable {
    private GGPayment.PaymentChannel paymentChannel;

    public GGPayment.PaymentChannel getPaymentChannel() {
        return paymentChannel;
    }

    void setPaymentChannel(GGPayment.PaymentChannel paymentChannel) {
        this.paymentChannel = paymentChannel;
    }

    public GGPayment.PaymentChannel getChannelInfo() {
        return paymentChannel;
    }

    public String getIconUrl() {
        // Null while no channel is bound.
        return paymentChannel == null ? null : paymentChannel.getIcon();
    }

    public abstract String getDisplayName(Context context);

    public abstract int getIconResId();

    abstract Task startPurchase(Activity activity, PaymentItem paymentItem, String productId);

    abstract void onDestroy();
}
