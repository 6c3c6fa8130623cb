/*
 * Turns a payment-channel response into a list of channels plus an error code. parseChannels hands
 * the whole text to Pricing.fromJsonString. parseChannelsWithRebates reads the "channels" and
 * "rebates" arrays itself and filters the channels against the rebates at the given timestamp.
 * Both first scan the raw text with parseErrorCode and return before parsing when the code is not
 * SUCCESS.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.helper.Logger;
import com.ixtefen.pay.android.ErrorCode2;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GGRebateItem;
import com.ixtefen.pay.android.helper.PaymentChannelUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsResp extends BaseResp {
    private List<GGPayment.PaymentChannel> channels;

    public static ChannelsResp parseChannels(String response) {
        ChannelsResp res = new ChannelsResp();
        // A missing body is reported as a parse failure, and channels stays null.
        if (response == null) {
            res.errorCode = ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.getCode();
            return res;
        }
        // Check network error
        res.errorCode = res.parseErrorCode(response);
        if (res.errorCode != ErrorCode2.SUCCESS.getCode()) return res;

        res.channels = Pricing.fromJsonString(response);
        return res;
    }

    public static ChannelsResp parseChannelsWithRebates(String response, long timestamp) {
        ChannelsResp res = new ChannelsResp();

        if (response == null) {
            res.errorCode = ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.getCode();
            return res;
        }

        // Check network error
        res.errorCode = res.parseErrorCode(response);
        if (res.errorCode != ErrorCode2.SUCCESS.getCode()) return res;

        // Create JSONObject to begin
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            Logger.error(e);
            // On malformed JSON the error code stays SUCCESS and channels stays null, so callers
            // must allow for a null list.
            return res;
        }

        // Breakdown JSONObject to desired data types
        List<GGPayment.PaymentChannel> channels = GGPayment.PaymentChannel.fromJsonArray(json.optJSONArray("channels"));
        List<GGRebateItem> rebates = GGRebateItem.fromJsonArray(json.optJSONArray("rebates"));

        // Arrays missing from the JSON reach this call as null from optJSONArray.
        channels = PaymentChannelUtils.filterChannels(channels, rebates, timestamp);

        // Put into single data type
        res.channels = channels;
        return res;
    }

    public List getChannels() {
        return channels;
    }

    public void setChannels(List channels) {
        this.channels = channels;
    }
}
