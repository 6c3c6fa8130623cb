/*
 * Turns event-payment outcomes from the payment SDK into Unity messages. Init failures become a
 * ProcessPaymentResult with remapped error codes and a closed-with-error status. Processed
 * payments are converted by IAP.Convert and sent under a success or exception message name chosen
 * by comparing their status value with CLOSED_WITH_ERROR.
 */
package com.ixtefen.sdkunity;

import com.ixtefen.pay.android.EventPayResponseCallback;
import com.ixtefen.pay.android.ErrorCode2;
import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;

import config.AudioReportConfig;

class EventPayResponseCallbackImpl implements EventPayResponseCallback {
    public void onEventPayInitFailure(int errorCode, Exception e) {
        ProcessPaymentResult result = new ProcessPaymentResult();
        // Codes 4001–4003 map to 4500–4502 with short reason strings, and 0 maps to the
        // invalid-server-response code with "false_init". Any other code gets the general error
        // code and leaves errorMessage unset.
        switch(errorCode) {
        case 0:
            result.errorCode = ErrorCode2.PAYMENT_INVALID_SERVER_RESPONSE.getValue();
            result.errorMessage = "false_init";
            break;
        case 4001:
            result.errorCode = 4500;
            result.errorMessage = "invalid_event";
            break;
        case 4002:
            result.errorCode = 4501;
            result.errorMessage = "txn_pending";
            break;
        case 4003:
            result.errorCode = 4502;
            result.errorMessage = "unknown";
            break;
        default:
            result.errorCode = ErrorCode2.PAYMENT_GENERAL_ERROR.getValue();
            break;
        }

        // Whatever the input code, the result is marked closed-with-error with an ERROR result
        // code and goes to the exception message name.
        result.status = TransactionStatus.CLOSED_WITH_ERROR.getValue();
        result.transactionStatus = TransactionStatus.CLOSED_WITH_ERROR.getValue();
        result.resultCode = AudioReportConfig.Result.ERROR.getValue();

        UnityMessage.getInstance().sendToUnity("onEventPaymentProcessed_Exception",  result);
    }

    @Override
    public void onPaymentProcessed(TransactionStatus transactionStatus, Exception e, TransactionInfo transactionInfo) {
        String msg = "onEventPaymentProcessed";
        // Any status whose numeric value is at or above CLOSED_WITH_ERROR is routed to the
        // exception name, and lower values to the normal one.
        if (transactionStatus.getValue().intValue() >= TransactionStatus.CLOSED_WITH_ERROR.getValue().intValue()) {
            msg = "onEventPaymentProcessed_Exception";
        }
        UnityMessage.getInstance().sendToUnity(msg,  IAP.Convert(transactionInfo, transactionStatus, e));
    }
}
