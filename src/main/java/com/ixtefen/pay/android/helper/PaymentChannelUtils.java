package com.ixtefen.pay.android.helper;

import com.zalsabex.sdk.helper.Logger;
import com.ixtefen.pay.android.data.GGPayment.Denomination;
import com.ixtefen.pay.android.data.GGPayment.PaymentChannel;
import com.ixtefen.pay.android.data.GGRebateItem;
import com.ixtefen.pay.android.data.GGRedeemResponse;
import com.ixtefen.pay.android.data.GGRedeemResultItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * methods to deal with operations on available payment channels/denominations/rebates
 */
public class PaymentChannelUtils {

    /**
     * returns only the valid payment channels, useful before parsing
     */
    public static List<PaymentChannel> filterValidChannels(List<PaymentChannel> paymentChannels) {
        // Always returns a new list, which is empty for null input. The channel objects in it are
        // the same instances as in the input.
        List<PaymentChannel> outList = new ArrayList<PaymentChannel>();
        if (paymentChannels != null) {
            for (PaymentChannel pc : paymentChannels) {
                if (isChannelValid(pc)) {
                    outList.add(pc);
                }
            }
        }
        return outList;
    }

    /**
     * given a list of payment channels, return only the valid ones with denominations that have zero value.
     *
     * @param channels list of payment channels to be filtered
     * @return a list of filtered payment channels
     */
    public static List<PaymentChannel> filterZeroValueDenominations(List<PaymentChannel> channels) {
        //filter valid channels first
        List<PaymentChannel> filteredChannels = filterValidChannels(channels);
        List<PaymentChannel> outChannels = new ArrayList<PaymentChannel>();
        for (PaymentChannel paymentChannel : filteredChannels) {
            if (!isChannelValid(paymentChannel)) {
                continue;
            }
            List<Denomination> denominations = paymentChannel.getDenominations();
            List<Denomination> outDenoms = new ArrayList<Denomination>();
            for (Denomination denom : denominations) {
                if (denom.getAppPointAmount() == 0) {
                    outDenoms.add(denom);
                }
            }

            // Mutates the caller's channel: its denominations are replaced by the zero-value
            // subset. A channel left with no denominations is still kept here, unlike in
            // filterChannels.
            paymentChannel.setDenominations(outDenoms);
            outChannels.add(paymentChannel);
        }
        return outChannels;
    }

    /**
     * check if a channel is valid
     */
    private static boolean isChannelValid(PaymentChannel paymentChannel) {
        return paymentChannel != null && paymentChannel.isValid();
    }

    private static boolean hasRebate(long appPointAmount, List<GGRebateItem> rebates) {
        if (rebates == null)
            return false;

        for (GGRebateItem rebate : rebates) {
            // A rebate counts only if its amount matches exactly and it is active. The first such
            // match is enough.
            if (rebate.getAppPointAmount() == appPointAmount && rebate.isActive()) {
                return true;
            }
        }

        return false;
    }

    /**
     * given a list of payment channels, return only the valid ones with denominations
     * of the specified magnitude that have an active rebate.
     *
     * @param channels    list of payment channels to be filtered
     * @param rebateItems list of rebate items in case of channel with merged denomination
     * @param magnitude   set to -1 in case you don't filter by magnitude; null or 0 keeps only zero value denominations
     * @return a list of filtered payment channels
     */
    public static List<PaymentChannel> filterChannels(List<PaymentChannel> channels, List<GGRebateItem> rebateItems, Long magnitude) {
        // Null and 0 must be tested before -1, because the later comparisons unbox magnitude and
        // would throw on null.
        if (magnitude == null || magnitude == 0) {
            return filterZeroValueDenominations(channels);
        }

        // -1 keeps every valid channel with its denominations untouched.
        if (magnitude == -1) {
            return filterValidChannels(channels);
        }

        List<PaymentChannel> filteredChannels = filterValidChannels(channels);
        List<PaymentChannel> outChannels = new ArrayList<PaymentChannel>();
        for (PaymentChannel paymentChannel : filteredChannels) {
            List<Denomination> denominations = paymentChannel.getDenominations();
            List<Denomination> outDenoms = new ArrayList<Denomination>();

            if (denominations != null) {

                for (Denomination denomination : denominations) {
                    // Non-positive amounts are never kept. For example, magnitude 100 keeps only
                    // denominations worth exactly 100 that also have an active rebate for 100.
                    if (denomination.getAppPointAmount() <= 0)
                        continue;

                    if (denomination.getAppPointAmount() != magnitude) {
                        continue;
                    }
                    if (hasRebate(denomination.getAppPointAmount(), rebateItems)) {
                        outDenoms.add(denomination);
                    }
                }
            }

            // Channels with no matching denomination are dropped. Kept channels have their
            // denomination list replaced in place, which the caller's objects also see.
            if (outDenoms.size() > 0) {
                paymentChannel.setDenominations(outDenoms);
                outChannels.add(paymentChannel);
            }
        }
        return outChannels;
    }

    /**
     * @return null for invalid responses
     */
    public static GGRedeemResponse parseRedeemResponse(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;

        try {
            GGRedeemResponse ret = new GGRedeemResponse();

            // Any nonzero result returns null before the rest of the response is read.
            ret.result = jsonObject.getInt("result");

            if (ret.result != 0) {
                //success responses only
                return null;
            }

            ret.redeemList = new ArrayList<>();

            // A missing or mistyped key here, in an item or in total_redeemed, throws
            // JSONException. That exception is logged and turns the whole response into null, so
            // partial items are discarded.
            JSONArray redeemed = jsonObject.getJSONArray("redeemed");
            for (int i = 0; i < redeemed.length(); i++) {
                JSONObject object = redeemed.getJSONObject(i);

                GGRedeemResultItem item = new GGRedeemResultItem(
                        object.getLong("rebate_card_id"),
                        object.getInt("app_point_amount"),
                        object.getInt("remaining_days"));

                ret.redeemList.add(item);
            }

            ret.totalRedeemed = jsonObject.getInt("total_redeemed");
            return ret;
        } catch (JSONException e) {
            Logger.exception(e);
            return null;
        }
    }

    /**
     * Returns null instead of throwing when the text is not a JSON object.
     */
    static public JSONObject parseJson(String inputString) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(inputString);
        } catch (JSONException e) {
            jsonObject = null;
        }

        return jsonObject;
    }
}
