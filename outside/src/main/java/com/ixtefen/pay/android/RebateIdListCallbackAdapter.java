/*
 * Converts a bolts Task carrying a RebatesResp into one RebateIdListCallback call with a status
 * code and a list of rebate ids; the list is null on every non-success path. Failures are reported
 * as ErrorCode2 codes, not exceptions.
 */
package com.ixtefen.pay.android;

import bolts.Continuation;
import bolts.Task;

import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.networking.model.RebatesResp;
import com.ixtefen.pay.android.ndk.RebateOptionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

class RebateIdListCallbackAdapter implements Continuation {
    final PaymentCallbacks.RebateIdListCallback callback;

    RebateIdListCallbackAdapter(PaymentCallbacks.RebateIdListCallback callback) {
        this.callback = callback;
    }

    @Override
    public Object then(Task task) {
        // Only timeouts keep a specific code; every other fault becomes the unknown-error code,
        // and the exception itself is not passed on.
        if (task.isFaulted()) {
            if (task.getError() instanceof TimeoutException) {
                Logger.warn("getRebateIdList request timeout");
                callback.onResultObtained(ErrorCode2.NETWORK_REQUEST_TIME_OUT.getCode(), null);
            } else {
                callback.onResultObtained(ErrorCode2.UNKNOWN_ERROR.getCode(), null);
            }
            return null;
        }

        RebatesResp res = (RebatesResp) task.getResult();
        // The server's own non-success code is passed on unchanged.
        if (res != null && res.getCode() != ErrorCode2.SUCCESS.getCode().intValue()) {
            callback.onResultObtained(res.getCode(), null);
            return null;
        }

        List<Long> rebateIdList;

        if (res != null && res.getRebates() != null) {

            List<RebateOptionItem> rebateOptionItemList = res.getRebates();
            rebateIdList = new ArrayList<>();
            // Only options with validToPurchase set are kept, so three options with one valid give
            // a one-element list; an empty rebates list still reports success.
            for (RebateOptionItem rebateOptionItem : rebateOptionItemList) {
                if (rebateOptionItem.validToPurchase) {
                    rebateIdList.add(Long.valueOf(rebateOptionItem.rebateId));
                }
            }

            callback.onResultObtained(ErrorCode2.SUCCESS.getCode(), rebateIdList);
        } else {
            callback.onResultObtained(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.getCode(), null);
        }
        return null;
    }
}
