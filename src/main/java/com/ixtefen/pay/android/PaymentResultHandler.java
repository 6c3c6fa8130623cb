package com.ixtefen.pay.android;

import android.content.Intent;

import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;

/**
 * Takes the result of a payment started with request code 4658 and reports it to the callback of
 * that payment. No data means the user left the payment: it closes with PAYMENT_USER_CANCELLED.
 */
public class PaymentResultHandler {
    private static PaymentCallback callback;

    static void setCallback(PaymentCallback paymentCallback) {
        callback = paymentCallback;
    }

    public static void handleActivityResult(Intent data) {
        PaymentCallback paymentCallback = callback;
        callback = null;
        if (paymentCallback == null) {
            return;
        }
        if (data == null || data.getExtras() == null) {
            ErrorCode2 error = ErrorCode2.PAYMENT_USER_CANCELLED;
            paymentCallback.onPaymentProcessed(TransactionStatus.CLOSED_WITH_ERROR, new Exception(error.getMessage()),
                    new TransactionInfo(TransactionStatus.CLOSED_WITH_ERROR, error.getValue(), error.name(), null));
            return;
        }
        paymentCallback.onPaymentProcessed(TransactionStatus.PROCESSED, null,
                new TransactionInfo(TransactionStatus.PROCESSED, ErrorCode2.SUCCESS.getValue(), null, data.getExtras()));
    }
}
