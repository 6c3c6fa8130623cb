/*
 * Talks to the payment backend through ApiRequest, with each request given the SDK singleton's
 * base URL as its endpoint. Most public methods chain two steps. A background task makes a
 * synchronous request and returns the raw body. A continuation on the background executor then
 * checks that the task did not fault and the body is non-null, and parses it into the response
 * model. Otherwise it throws IOException so the returned Task faults. getChannels chooses the v1
 * options URL or the pricing URL by API version, and the latter path filters channels and may
 * fetch rebate names. postAsync is the only callback-based call.
 */
package app.api;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zalsabex.sdk.ZalsabexSdk;
import com.zalsabex.sdk.PlatformSdk;
import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.networking.model.ChannelsResp;
import com.zalsabex.sdk.networking.model.CommitReq;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.EventCancelResp;
import com.zalsabex.sdk.networking.model.EventInitResp;
import com.zalsabex.sdk.networking.model.EventPricingResp;
import com.zalsabex.sdk.networking.model.LessIsMoreEventsResp;
import com.zalsabex.sdk.networking.model.PaymentEligibility;
import com.zalsabex.sdk.networking.model.RebatesResp;
import com.ixtefen.pay.android.ErrorCode2;
import com.ixtefen.pay.android.PaymentContext;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GGRebateOptionsRequest;
import com.ixtefen.pay.android.data.PaymentEligibilityReqParams;
import com.ixtefen.pay.android.ndk.RebateOptionItem;

import auth.AccessToken;
import paychannels.ChannelUtils;
import network.ApiRequest;
import network.ApiRequest.HttpMethod;
import network.ApiRequest.StringCallback;
import bolts.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PaymentApi {
    /**
     * The raw Map keeps whatever keys and values CommitReq.toParams produced. The request uses
     * getBaseUrl() as its endpoint and the commit URL as its target.
     */
    private static String sendPost(Map params) throws Exception {
        return new ApiRequest(HttpMethod.POST, params)
                .setEndpoint(getBaseUrl())
                .executeSync(SdkConfig.getPayCommitUrl());
    }

    /**
     * A fault in the request step and a null body both become a bare IOException. Callers
     * therefore see a faulted Task without the original cause.
     */
    private static com.zalsabex.sdk.networking.model.CommitResp parseCommit(Task t) throws Exception {
        final String r = (String) t.getResult();
        if (!t.isFaulted() && r != null) {
            return com.zalsabex.sdk.networking.model.CommitResp.parse(r);
        }
        throw new IOException();
    }

    public static Task<CommitResp> commitPurchase(
            final Context context,
            final Purchase purchase,
            final int playerKey,
            final int orderIdentifier,
            final String extendedCommitInfo) {

        // toParams runs on the caller's thread, so the parameter map is fixed before the
        // background request starts.
        final Map params = CommitReq.toParams(purchase, playerKey, orderIdentifier, extendedCommitInfo);

        // continueWith, not onSuccess, lets the continuation run after a fault too and turn it
        // into IOException.
        return Task.callInBackground(() -> sendPost(params)).continueWith(t -> {
            return parseCommit(t);
        }, Task.BACKGROUND_EXECUTOR);
    }

    private static String fetchPricing(Map params) throws Exception {
        return new ApiRequest(HttpMethod.GET, params)
                .setEndpoint(getBaseUrl())
                .executeSync(SdkConfig.getEventPricingUrl());
    }

    private static com.zalsabex.sdk.networking.model.EventPricingResp parseEventPricing(Task t) throws Exception {
        final String r = (String) t.getResult();
        if (!t.isFaulted() && r != null) {
            return com.zalsabex.sdk.networking.model.EventPricingResp.parse(r);
        }
        throw new IOException();
    }

    /**
     * Same fetch-then-parse chain as commitPurchase, but a GET to the event pricing URL with
     * params forwarded unchanged.
     */
    public static Task<EventPricingResp> getPricing(final Map<String, String> params) {

        return Task.callInBackground(() -> {
            return fetchPricing(params);
        }).continueWith((t) -> {
            return parseEventPricing(t);
        }, Task.BACKGROUND_EXECUTOR);
    }

    private static String fetchLessIsMoreEvents(Map params) throws Exception {
        return new ApiRequest(HttpMethod.GET, params)
                .setEndpoint(getBaseUrl())
                .executeSync(SdkConfig.getEventConfigUrl());
    }

    private static com.zalsabex.sdk.networking.model.LessIsMoreEventsResp parseLessIsMoreEvents(Task t) throws Exception {
        final String r = (String) t.getResult();
        if (!t.isFaulted() && r != null) {
            return com.zalsabex.sdk.networking.model.LessIsMoreEventsResp.parse(r);
        }
        throw new IOException();
    }

    /**
     * GET to the event config URL, parsed into LessIsMoreEventsResp by the same two-step chain.
     */
    public static Task<LessIsMoreEventsResp> getLessIsMoreEvents(final Map<String, String> params) {

        return Task.callInBackground(() -> {
            return fetchLessIsMoreEvents(params);
        }).continueWith(t -> {
            return parseLessIsMoreEvents(t);
        }, Task.BACKGROUND_EXECUTOR);
    }

    private static String fetchRebates(Map params) throws Exception {
        return new ApiRequest(HttpMethod.GET, params)
                .setEndpoint(getBaseUrl())
                .executeSync(SdkConfig.getRebatesInfoUrl());
    }

    private static com.zalsabex.sdk.networking.model.RebatesResp parseRebates(Task t) throws Exception {
        final String r = (String) t.getResult();
        if (!t.isFaulted() && r != null) {
            return com.zalsabex.sdk.networking.model.RebatesResp.parse(r);
        }
        throw new IOException();
    }

    /**
     * GET to the rebates info URL, parsed into RebatesResp by the same two-step chain.
     */
    public static Task<RebatesResp> getRebates2(final Map<String, String> params) {

        return Task.callInBackground(() -> {
            return fetchRebates(params);
        }).continueWith(t -> {
            return parseRebates(t);
        }, Task.BACKGROUND_EXECUTOR);
    }

    private static String fetchChannels(Map params) throws Exception {
        return new ApiRequest(HttpMethod.GET, params)
                .setEndpoint(getBaseUrl())
                .executeSync(SdkConfig.getPricingUrl());
    }

    /**
     * Post-processes the pricing reply according to the config's rebate id. A value of 0 passes
     * the channels to filterChannelsWithoutRebate. A value of -1 fetches names for every rebate
     * referenced by an item. Any other value just calls filterChannels.
     */
    private static com.zalsabex.sdk.networking.model.ChannelsResp parseChannels(
            final PaymentContext context,
            final Context ctx,
            Task t) throws Exception {

        final String r = (String) t.getResult();
        if (!t.isFaulted() && r != null) {
            com.zalsabex.sdk.networking.model.ChannelsResp resp =
                    com.zalsabex.sdk.networking.model.ChannelsResp.parse(r);

            // A non-success error code returns the response untouched, with no filtering.
            if (resp.getErrorCode() != ErrorCode2.SUCCESS.getValue()) {
                return resp;
            }

            List<GGPayment.PaymentChannel> list = null;

            final long rebateId = context.getConfig().getRebateId();
            if (rebateId == 0L) {
                list = ChannelUtils.filterChannelsWithoutRebate(resp.getChannels());

            } else if (rebateId == -1L) {

                // A missing channel list returns null instead of faulting. A Task from getChannels
                // can therefore complete with a null result.
                final List<GGPayment.PaymentChannel> channels = resp.getChannels();
                if (channels == null) {
                    return null;
                }
                // Collects every nonzero rebate id across all items, keeping duplicates. For
                // example, two channels that each offer rebate 7 give [7, 7].
                List<Long> rebateIdList = new ArrayList<>();
                for (GGPayment.PaymentChannel channel : channels) {
                    for (GGPayment.Denomination item : channel.getItems()) {
                        if (item.getRebateId() != 0L)
                            rebateIdList.add(item.getRebateId());

                    }
                }

                if (!rebateIdList.isEmpty()) {

                    // Reads open id, platform and token from the SDK singleton, so a session must
                    // exist. The request runs synchronously inside the continuation on the
                    // background executor.
                    GGRebateOptionsRequest req = new GGRebateOptionsRequest.GGRebateOptionsRequestBuilder()
                            .setAppId(PlatformSdk.getAppId())
                            .setOpenId(ZalsabexSdk.getInstance().getOpenId())
                            .setPlatform(ZalsabexSdk.getInstance().getPlatform())
                            .setToken(ZalsabexSdk.getInstance().getAccessToken().getToken())
                            .setServerId(context.getConfig().getAppServerId())
                            .setRoleId(context.getConfig().getRoleId())
                            .setRebateIds(rebateIdList)
                            .setLocale(context.getConfig().getLocale())
                            .Build();

                    final Map params = req.getParams(ctx);
                    String httpResponse = new ApiRequest(HttpMethod.GET, params)
                            .setEndpoint(getBaseUrl())
                            .executeSync(SdkConfig.getRebatesInfoUrl());

                    RebatesResp apiResp = RebatesResp.parse(httpResponse);
                    List<RebateOptionItem> items = apiResp.getRebates();

                    // A null rebate list also makes the whole result null.
                    if (items == null) {
                        return null;
                    }

                    // Each item whose rebate id matches an option is renamed, and if several
                    // options match, the last one in the list wins. Items with no match keep their
                    // names.
                    for (GGPayment.PaymentChannel channel : channels) {
                        for (GGPayment.Denomination item : channel.getItems()) {
                            for (RebateOptionItem option : items) {
                                if (option.rebateId == item.getRebateId()) {
                                    item.setName(option.name);
                                }
                            }
                        }
                    }
                    // Filtering runs after renaming, on the same channel objects taken from resp.
                    list = ChannelUtils.filterChannels(channels);
                } else {
                    // With no nonzero rebate ids, no extra request is made.
                    list = ChannelUtils.filterChannels(resp.getChannels());
                }
            } else {
                list = ChannelUtils.filterChannels(resp.getChannels());
            }
            // The filtered list replaces the parsed channels on the returned response.
            resp.setChannels(list);
            return resp;

        }

        throw new IOException();
    }

    public static Task<ChannelsResp> getChannels(
            final Context context,
            final PaymentContext paymentContext,
            final Map<String, String> params) {

        // API version 1 uses the options URL and ChannelsResp.parseV1 instead of the rebate
        // handling in parseChannels.
        if (paymentContext.getConfig().getApiVersion() == 1) {
            return getChannelsV1(paymentContext, params);
        }
        return Task.callInBackground(() -> {
            return fetchChannels(params);
        }).continueWith(t -> {
            return parseChannels(paymentContext, context, t);
        }, Task.BACKGROUND_EXECUTOR);
    }

    private static String fetchChannelsV1(Map params) throws Exception {
        return new ApiRequest(HttpMethod.GET, params)
                .setEndpoint(getBaseUrl())
                .executeSync(SdkConfig.getOptionsUrl());
    }

    private static com.zalsabex.sdk.networking.model.ChannelsResp parseChannelsV1(
            final PaymentContext paymentContext,
            Task t) throws Exception {

        final String r = (String) t.getResult();
        if (!t.isFaulted() && r != null) {
            // The config's rebate id goes to parseV1 along with the body.
            return com.zalsabex.sdk.networking.model.ChannelsResp.parseV1(r,
                    paymentContext.getConfig().getRebateId());
        }

        throw new IOException();
    }

    private static Task<ChannelsResp> getChannelsV1(
            final PaymentContext paymentContext,
            final Map<String, String> params) {


        return Task.callInBackground(() -> {
            return fetchChannelsV1(params);
        }).continueWith(t -> {
            return parseChannelsV1(paymentContext, t);
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Read on every request, so a change to the SDK's base URL applies from the next call.
     */
    private static String getBaseUrl() {
        return ZalsabexSdk.getInstance().getBaseUrl();
    }

    /**
     * There is no continuation here. PaymentEligibility.parse runs inside the same background
     * call, so any exception from the request or the parse faults the Task directly.
     */
    public static Task<PaymentEligibility> checkPaymentEligibility(
            final AccessToken accessToken,
            final String itemName,
            final SkuDetails skuDetails,
            final PaymentContext paymentContext,
            final Integer paymentChannel) {


        return Task.callInBackground(() -> {
            return requestEligibility(accessToken, itemName, paymentChannel, skuDetails, paymentContext);
        });
    }

    private static PaymentEligibility requestEligibility(
            AccessToken accessToken,
            String itemName,
            Integer paymentChannel,
            SkuDetails skuDetails,
            PaymentContext paymentContext) throws Exception {
        // Token, open id and platform all come from the given AccessToken, not from the SDK
        // singleton.
        final Map params = PaymentEligibilityReqParams.buildParams(
                accessToken.getToken(),
                accessToken.getOpenId(),
                accessToken.getPlatform(),
                itemName,
                paymentChannel,
                skuDetails,
                paymentContext);

        final String res = new ApiRequest(HttpMethod.GET, params)
                .setEndpoint(getBaseUrl())
                .executeSync(SdkConfig.getEligibilityUrl());

        // skuDetails goes to the parser as well as into the request parameters.
        return PaymentEligibility.parse(res, skuDetails);
    }

    private static String postEventCancel(Map params) throws Exception {
        return new ApiRequest(HttpMethod.POST, params)
                .setEndpoint(getBaseUrl())
                .executeSync(SdkConfig.getPayCancelUrl());
    }

    private static com.zalsabex.sdk.networking.model.EventCancelResp parseEventCancel(Task t) throws Exception {
        final String r = (String) t.getResult();
        if (!t.isFaulted() && r != null) {
            return com.zalsabex.sdk.networking.model.EventCancelResp.parse(r);
        }
        throw new IOException();
    }

    /**
     * POST to the pay cancel URL, parsed into EventCancelResp by the same two-step chain.
     */
    public static Task<EventCancelResp> cancelEvent(final Map<String, String> params) {
        return Task.callInBackground(() -> {
            return postEventCancel(params);
        }).continueWith(t -> {
            return parseEventCancel(t);
        }, Task.BACKGROUND_EXECUTOR);
    }

    private static String postEventInit(Map params) throws Exception {
        return new ApiRequest(HttpMethod.POST, params)
                .setEndpoint(getBaseUrl())
                .executeSync(SdkConfig.getPayInitUrl());
    }

    private static com.zalsabex.sdk.networking.model.EventInitResp parseEventInit(Task t) throws Exception {
        final String r = (String) t.getResult();
        if (!t.isFaulted() && r != null) {
            return com.zalsabex.sdk.networking.model.EventInitResp.parse(r);
        }
        throw new IOException();
    }

    /**
     * POST to the pay init URL, parsed into EventInitResp by the same two-step chain.
     */
    public static Task<EventInitResp> postEventInitAsync(Map<String, String> params) {
        return Task.callInBackground(() -> {
            return postEventInit(params);
        }).continueWith(t -> {
            return parseEventInit(t);
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Returns no Task. ApiRequest.executeAsync delivers the rebate-redeem reply to callback.
     */
    public static void postAsync(StringCallback callback, Map<String, String> params) {
        new ApiRequest(HttpMethod.POST, params, callback)
                .setEndpoint(getBaseUrl())
                .executeAsync(SdkConfig.getRebatesRedeemUrl());
    }
}
