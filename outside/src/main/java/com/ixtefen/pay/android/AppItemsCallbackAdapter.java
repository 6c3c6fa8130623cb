/*
 * Turns a finished bolts Task carrying an AppItemsResp into exactly one onResultObtained call,
 * with either the item list or an Exception but never both. Faults are forwarded, a non-success
 * response code becomes its ErrorCode2 message, and a missing response or item list becomes the
 * parse-failure message.
 */
package com.ixtefen.pay.android;

import bolts.Continuation;
import bolts.Task;

import com.zalsabex.sdk.networking.model.AppItemsResp;

import java.util.List;
import java.util.concurrent.TimeoutException;

class AppItemsCallbackAdapter implements Continuation {
    final PaymentCallbacks.AppItemsCallback callback;

    AppItemsCallbackAdapter(PaymentCallbacks.AppItemsCallback callback) {
        this.callback = callback;
    }

    @Override
    public Object then(Task task) {
        if (task.isFaulted()) {
            // A timeout is reported as a new TimeoutException with a fixed message instead of the
            // task's own one; any other fault is passed through unchanged.
            if (task.getError() instanceof TimeoutException) {
                callback.onResultObtained(null, new TimeoutException("Connection Timed Out"));
            } else {
                callback.onResultObtained(null, task.getError());
            }
            return null;
        }

        AppItemsResp response = (AppItemsResp) task.getResult();
        // A non-success code is reported with the message of the matching ErrorCode2, before
        // the items are looked at.
        if (response != null && response.getCode() != ErrorCode2.SUCCESS.getCode().intValue()) {
            String errorMessage = ErrorCode2.fromCode(response.getCode()).getMessage();
            callback.onResultObtained(null, new Exception(errorMessage));
            return null;
        }

        List appItemList;

        // A null response skips the code check above and reaches the else branch here, so it is
        // reported as a parse failure.
        if (response != null && response.getItems() != null) {
            appItemList = response.getItems();
            callback.onResultObtained(appItemList, null);
        } else {
            callback.onResultObtained(null, new Exception(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.getMessage()));
        }

        return null;
    }
}
