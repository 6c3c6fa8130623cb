/*
 * Answered with a null ex only when status is PROCESSED.
 */
package com.ixtefen.pay.android;

import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;

public interface PaymentCallback {
    void onPaymentProcessed(TransactionStatus status, Exception ex, TransactionInfo info);
}
