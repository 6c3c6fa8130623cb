/*
 * Adapts a bolts Task carrying a ChannelsResp to a ChannelsCallback, calling it once with either
 * the denominations or an Exception.
 */
package com.ixtefen.pay.android;

import bolts.Continuation;
import bolts.Task;

import com.zalsabex.sdk.networking.model.ChannelsResp;
import com.ixtefen.pay.android.data.GGPayment;

import java.util.List;
import java.util.concurrent.TimeoutException;

class ChannelsCallbackAdapter implements Continuation {
    final PaymentCallbacks.ChannelsCallback callback;

    ChannelsCallbackAdapter(PaymentCallbacks.ChannelsCallback callback) {
        this.callback = callback;
    }

    @Override
    public Object then(Task task) {
        // Timeouts are rewrapped with a fixed message; other faults pass through as they are.
        if (task.isFaulted()) {
            if (task.getError() instanceof TimeoutException) {
                callback.onResultObtained(null, new TimeoutException("Connection Timed Out"));
            } else {
                callback.onResultObtained(null, task.getError());
            }
            return null;
        }

        ChannelsResp res = (ChannelsResp) task.getResult();
        // Only the first channel is used, so with two channels the second one's denominations are
        // dropped; a null response, a null list and an empty list all give the same generic error.
        if (res != null && res.getChannels() != null && !res.getChannels().isEmpty()) {
            List<GGPayment.PaymentChannel> channelList = res.getChannels();
            callback.onResultObtained(channelList.get(0).getDenominations(), null);
        } else {
            callback.onResultObtained(null, new Exception("Response was null or not correct"));
        }
        return null;
    }

}
