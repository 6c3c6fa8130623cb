/*
 * Turns the bridge's payment requests into server calls and GoogleBillingHelper purchases, and
 * hands each outcome to the caller's callback on the UI thread. Server calls share one pattern: a
 * faulted task, a null response or a response with an error goes to codeOf and errorOf, and
 * anything else is unpacked. Each purchase runs through purchase, which makes and destroys its own
 * helper. Then report turns the task into a status, an exception and a TransactionInfo. The
 * interactive flows keep their callback in PaymentResultHandler's single slot, so the dialogs and
 * the purchase task race to take it and only the first answers.
 */
package com.ixtefen.pay.android;

import android.app.Activity;
import android.text.TextUtils;

import bolts.Task;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.networking.model.BaseResp;
import com.zalsabex.sdk.networking.model.ChannelsReq;
import com.zalsabex.sdk.networking.model.ChannelsResp;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.EventInitReq;
import com.zalsabex.sdk.networking.model.EventInitResp;
import com.zalsabex.sdk.networking.model.EventPriceReq;
import com.zalsabex.sdk.networking.model.EventPricingResp;
import com.zalsabex.sdk.networking.model.LessIsMoreEvent;
import com.zalsabex.sdk.networking.model.LessIsMoreEventsResp;
import com.zalsabex.sdk.networking.model.PricingEvent;
import com.zalsabex.sdk.networking.model.RebatesResp;
import com.zalsabex.sdk.networking.service.PaymentApiService;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GGRedeemRequest;
import com.ixtefen.pay.android.data.GGRedeemResponse;
import com.ixtefen.pay.android.data.ConsumeResult;
import com.ixtefen.pay.android.data.GoogleIapItemInfo;
import com.ixtefen.pay.android.data.QueryPurchaseResult;
import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;
import com.ixtefen.pay.android.helper.PaymentChannelUtils;
import com.ixtefen.pay.android.ndk.RebateOptionItem;
import com.ixtefen.pay.android.view.DenominationDialog;
import com.ixtefen.pay.android.view.PaymentMethodDialog;

import errors.AuthException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The payment calls of the Unity bridge. Results come back on the UI thread; a result code is 0 on
 * success and the error's code otherwise.
 */
public class PaymentManager {
    /**
     * Process-wide switch, false until setPaymentTestChannel changes it.
     */
    private static boolean paymentTestChannel;

    /**
     * Gets either the channels with e null, or null with the failure, never both.
     */
    public interface ChannelsCallback {
        void onResultObtained(List<GGPayment.PaymentChannel> channels, Exception e);
    }

    /**
     * result is 0 with the server's rebates, or an error code from codeOf with null options.
     */
    public interface RebateOptionsCallback {
        void onGetRebateOptions(int result, List<RebateOptionItem> options);
    }

    /**
     * result is 0 only when a redeem response was parsed; otherwise response is null.
     */
    public interface RedeemCallback {
        void onRedeemResultObtained(int result, GGRedeemResponse response);
    }

    /**
     * On failure both the code and the exception are given and events is null.
     */
    public interface EventResultCallback {
        void onEventResultObtained(int result, List<LessIsMoreEvent> events, Exception e);
    }

    /**
     * denominations is one flat list over all valid channels; on failure both lists are null.
     */
    public interface EventPricingCallback {
        void onResultObtained(int result, List<GGPayment.Denomination> denominations, List<PricingEvent> events, Exception e);
    }

    /**
     * eventTxnId is set only with result 0, and it arrives before the purchase starts.
     */
    public interface EventPayInitCallback {
        void onResultObtained(int result, String eventTxnId, Exception e);
    }

    public static void setPaymentTestChannel(boolean enable) {
        paymentTestChannel = enable;
    }

    public static boolean isPaymentTestChannel() {
        return paymentTestChannel;
    }

    /**
     * Builds the request from a throwaway PaymentItem around payment, then filters the answer by
     * the payment's exclusions before the callback runs on the UI thread.
     */
    public static void loadPaymentChannels(Activity activity, GGPayment payment, ChannelsCallback callback) {
        PaymentItem item = new PaymentItem(payment);
        PaymentApiService.getPaymentChannels(activity, item, ChannelsReq.toParams(activity, item)).continueWith(task -> {
            ChannelsResp resp = task.getResult();
            // Any of the three counts as failure; errorOf prefers the task's own error, then a
            // missing response, then the server's error.
            if (task.isFaulted() || resp == null || resp.hasError()) {
                callback.onResultObtained(null, errorOf(task, resp));
            } else {
                callback.onResultObtained(exclude(resp.getChannels(), payment), null);
            }
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    // Leaves out the denominations whose item or rebate the game excluded.
    private static List<GGPayment.PaymentChannel> exclude(List<GGPayment.PaymentChannel> channels, GGPayment payment) {
        // Changes the channels in place: each channel's denomination list is replaced by a
        // filtered copy, and the same list object is returned.
        for (GGPayment.PaymentChannel channel : channels) {
            List<GGPayment.Denomination> kept = new ArrayList<>();
            for (GGPayment.Denomination d : channel.getDenominations()) {
                // A null exclusion list excludes nothing. Rebate ids are compared as strings, so a
                // denomination with rebate id 7 is dropped when the list holds "7".
                if ((payment.getExcludeItems() == null || !payment.getExcludeItems().contains(d.getItemId()))
                        && (payment.getExcludeRebates() == null || !payment.getExcludeRebates().contains(String.valueOf(d.getRebateId())))) {
                    kept.add(d);
                }
            }
            channel.setDenominations(kept);
        }
        return channels;
    }

    /**
     * Only meaningful for a failed call. A fault gives the task's own error, and a missing
     * response gives an AuthException with PAYMENT_INVALID_SERVER_RESPONSE. Otherwise it is an
     * AuthException built from the server's error code and message.
     */
    private static Exception errorOf(Task task, BaseResp resp) {
        if (task.isFaulted()) return task.getError();
        if (resp == null) return new AuthException(ErrorCode2.PAYMENT_INVALID_SERVER_RESPONSE);
        return new AuthException(BaseResp.errorFromCode(resp.getErrorCode()), resp.getErrorMessage());
    }

    /**
     * Numeric twin of errorOf: faults and missing responses both give 50
     * (PAYMENT_INVALID_SERVER_RESPONSE), and otherwise the server's own error code passes through
     * unmapped.
     */
    private static int codeOf(Task task, BaseResp resp) {
        if (task.isFaulted() || resp == null) return ErrorCode2.PAYMENT_INVALID_SERVER_RESPONSE.getValue();
        return resp.getErrorCode();
    }

    // The session's part of every request.
    private static Map<String, String> sessionParams(int serverId, int roleId) {
        // Dereferences the active session and its access token directly, so both must exist
        // whenever a request is built.
        Session session = Session.getActiveSession();
        Map<String, String> params = new HashMap<>();
        params.put("access_token", session.getAccessToken().getToken());
        params.put("open_id", session.getOpenId());
        params.put("app_id", SdkFacade.getAppId());
        params.put("client_type", String.valueOf(2));
        // Ids go out as decimal strings, e.g. server 12 and role 0 give "12" and "0".
        params.put("app_server_id", String.valueOf(serverId));
        params.put("app_role_id", String.valueOf(roleId));
        return params;
    }

    public static void getRebateOptions(Activity activity, int serverId, int roleId, RebateOptionsCallback callback) {
        getRebateOptionsByIds(activity, serverId, roleId, null, null, callback);
    }

    public static void getRebateOptionsByIds(Activity activity, int serverId, int roleId, String region, List<Long> rebateIds,
                                             RebateOptionsCallback callback) {
        Map<String, String> params = sessionParams(serverId, roleId);
        // Optional filters: a null region, or null or empty rebate ids, leave the key out; ids [3,
        // 9] go out as "3,9".
        if (region != null) params.put("region", region);
        if (rebateIds != null && !rebateIds.isEmpty()) params.put("for_rebate_ids", TextUtils.join(",", rebateIds));
        PaymentApiService.getRebates(params).continueWith(task -> {
            RebatesResp resp = task.getResult();
            if (task.isFaulted() || resp == null || resp.hasError()) {
                callback.onGetRebateOptions(codeOf(task, resp), null);
            } else {
                // 0 is the success code the callback contract uses.
                callback.onGetRebateOptions(0, resp.getRebates());
            }
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    public static void redeem(Activity activity, GGRedeemRequest request, RedeemCallback callback) {
        // Starts from the session map, then replaces its access_token with the request's own
        // token.
        Map<String, String> params = sessionParams(request.serverId, request.roleId);
        params.put("access_token", request.token);
        params.put("rebate_card_id", String.valueOf(request.rebateId));
        // This path does not go through Task.UI_THREAD_EXECUTOR; the callback runs wherever
        // postWithCallback delivers its result.
        PaymentApiService.postWithCallback(result -> {
            JSONObject json = PaymentChannelUtils.parseJson(result);
            GGRedeemResponse response = PaymentChannelUtils.parseRedeemResponse(json);
            // The reply starts empty and is filled only when the body is JSON but not a redeem
            // response, so that the server's error can be read from it.
            BaseResp reply = new BaseResp(0, 0, null);
            if (response == null && json != null) reply.parseResponse(json);
            // The result is 0 for a parsed response, else the server's error code, else 50 when
            // the body was not JSON or held no error.
            callback.onRedeemResultObtained(response != null ? 0 : reply.hasError() ? reply.getErrorCode()
                    : ErrorCode2.PAYMENT_INVALID_SERVER_RESPONSE.getValue(), response);
        }, params);
    }

    public static void loadEventConfigs(Activity activity, String eventName, boolean latestConfig, EventResultCallback callback) {
        // Event configs are not tied to a server or role, so both go out as "0".
        Map<String, String> params = sessionParams(0, 0);
        params.put("event_name", eventName);
        // latestConfig true sends "1", false sends "0".
        params.put("latest", latestConfig ? "1" : "0");
        PaymentApiService.getLessIsMoreEvents(params).continueWith(task -> {
            LessIsMoreEventsResp resp = task.getResult();
            if (task.isFaulted() || resp == null || resp.hasError()) {
                callback.onEventResultObtained(codeOf(task, resp), null, errorOf(task, resp));
            } else {
                callback.onEventResultObtained(0, resp.events, null);
            }
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    public static void loadEventPaymentOptions(Activity activity, GGPayment payment, String eventName, EventPricingCallback callback) {
        // The price params come from the payment and its country rather than from sessionParams;
        // the event name is added on top.
        Map params = EventPriceReq.buildPriceParams(activity, new PaymentItem(payment), payment.getCountry());
        params.put("event_name", eventName);
        PaymentApiService.getEventPricing(params).continueWith(task -> {
            EventPricingResp resp = task.getResult();
            if (task.isFaulted() || resp == null || resp.hasError()) {
                callback.onResultObtained(codeOf(task, resp), null, null, errorOf(task, resp));
                return null;
            }
            List<GGPayment.Denomination> denominations = new ArrayList<>();
            // Only channels that filterValidChannels keeps contribute. Their denominations are
            // flattened in channel order, e.g. channels with 2 and 3 items give one list of 5.
            for (GGPayment.PaymentChannel channel : PaymentChannelUtils.filterValidChannels((List<GGPayment.PaymentChannel>) resp.getChannels())) {
                denominations.addAll(channel.getDenominations());
            }
            callback.onResultObtained(0, denominations, resp.getEvents(), null);
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Buys the denomination on Google Play; the payment's server and role make the purchase's
     * profile, so the commit goes to that role.
     */
    public static void processPaymentWithChannelItem(Activity activity, GGPayment payment, PaymentCallback callback,
                                                     GGPayment.Denomination denomination, String channelId, int requestCode) {
        // The channel id is put on the payment before the buy, so the purchase carries it.
        payment.setChannelId(channelId);
        // The payment is answered once: by its flow, or by a result the activity gets for it first.
        PaymentResultHandler.setCallback(callback);
        buy(activity, payment, denomination);
    }

    private static void buy(Activity activity, GGPayment payment, GGPayment.Denomination denomination) {
        // The purchase's outcome is reported only if the callback is still waiting; if a cancel
        // took it first, this outcome is dropped.
        purchase(activity, payment, denomination).continueWith(task -> {
            PaymentCallback waiting = PaymentResultHandler.takeCallback();
            if (waiting != null) report(task, waiting);
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * The player picks the channel, then the item, in the payment dialogs and buys it; closing a
     * dialog without a pick ends the payment as cancelled.
     */
    public static void processPayment(Activity activity, GGPayment payment, PaymentCallback callback, int requestCode) {
        // Registered before the channel load, so a failed load, a cancelled dialog and the
        // finished purchase all try to take the same callback.
        PaymentResultHandler.setCallback(callback);
        loadPaymentChannels(activity, payment, (channels, e) -> {
            // An empty list is treated like a failed load. The TransactionInfo always carries code
            // 50, while the exception is the load's own when there is one.
            if (channels == null || channels.isEmpty()) {
                PaymentCallback waiting = PaymentResultHandler.takeCallback();
                Exception error = e != null ? e : new AuthException(ErrorCode2.PAYMENT_INVALID_SERVER_RESPONSE);
                if (waiting != null) waiting.onPaymentProcessed(TransactionStatus.CLOSED_WITH_ERROR, error, new TransactionInfo(
                        TransactionStatus.CLOSED_WITH_ERROR, ErrorCode2.PAYMENT_INVALID_SERVER_RESPONSE.getValue(), error.getMessage(), null));
                return;
            }
            // One GoogleBillingHelper per channel, keyed by channel id; a repeated id keeps only
            // the last channel.
            HashMap<String, PaymentHandler> handlers = new HashMap<>();
            for (GGPayment.PaymentChannel channel : channels) {
                GoogleBillingHelper handler = new GoogleBillingHelper(activity);
                handler.setPaymentChannel(channel);
                handlers.put(channel.getChannelId(), handler);
            }
            // A one-element array, so that the listener can set the flag; after a pick, the
            // dialog's cancel no longer ends the payment as cancelled.
            boolean[] picked = {false};
            PaymentMethodDialog.setListener(new PaymentMethodDialog.PaymentMethodListener() {
                @Override
                public void onCancel() {
                    // Every handler is destroyed on cancel, whether or not one was picked.
                    for (PaymentHandler handler : handlers.values()) handler.onDestroy();
                    // handleActivityResult(null) takes the callback and answers it with
                    // PAYMENT_USER_CANCELLED.
                    if (!picked[0]) PaymentResultHandler.handleActivityResult(null);
                }

                @Override
                public void onSelect(PaymentHandler handler) {
                    picked[0] = true;
                    // Goes on to the denomination dialog for the channel of the chosen handler.
                    chooseDenomination(activity, payment, handler.getChannelInfo());
                }
            });
            // show receives the handlers, and showAt anchors the dialog at the activity's decor
            // view.
            PaymentMethodDialog.show(activity, handlers);
            PaymentMethodDialog.showAt(activity.getWindow().getDecorView());
        });
    }

    private static void chooseDenomination(Activity activity, GGPayment payment, GGPayment.PaymentChannel channel) {
        // This dialog has its own flag: a pick sets it, so the dialog's later cancel does not
        // answer the payment.
        boolean[] picked = {false};
        DenominationDialog.setListener(new DenominationDialog.DenominationListener() {
            @Override
            public void onCancel() {
                if (!picked[0]) PaymentResultHandler.handleActivityResult(null);
            }

            @Override
            public void onSelect(GGPayment.Denomination denomination) {
                picked[0] = true;
                // The chosen channel's id is stored on the payment before buy, so the purchase
                // uses it.
                payment.setChannelId(channel.getChannelId());
                buy(activity, payment, denomination);
            }
        });
        DenominationDialog.show(activity, channel.getDenominations(), channel.getName());
        DenominationDialog.showAt(activity.getWindow().getDecorView());
    }

    private static Task purchase(Activity activity, GGPayment payment, GGPayment.Denomination denomination) {
        // The item carries the denomination, and the helper gets the payment's server and role
        // ids.
        PaymentItem item = new PaymentItem(payment);
        item.setDenomination(denomination);
        GoogleBillingHelper helper = new GoogleBillingHelper(activity, payment.getAppServerId(), payment.getRoleId());
        // The helper is destroyed once the purchase task finishes, whether it succeeded or not.
        // continueWith returns the purchase task itself, and onSuccessTask unwraps it, so the
        // caller sees the purchase's own result, fault or cancellation.
        return helper.startPurchase(activity, item, denomination.getItemId()).continueWith(task -> {
            helper.onDestroy();
            return task;
        }, Task.UI_THREAD_EXECUTOR).onSuccessTask(task -> (Task) task.getResult());
    }

    // Reports the TransactionInfo a purchase ended with, or its error: an AuthException with its own code and
    // name, any other as a general payment error.
    private static void report(Task task, PaymentCallback callback) {
        // A fault, a cancellation or a null result all leave info null and go to the error branch.
        TransactionInfo info = task.isFaulted() || task.isCancelled() ? null : (TransactionInfo) task.getResult();
        if (info == null) {
            // A cancelled task has no error, so it reports PAYMENT_GENERAL_ERROR (49). Any other
            // exception that is not an AuthException, e.g. an IOException "timeout", also gets
            // code 49 and keeps its own message.
            Exception e = task.getError() != null ? task.getError() : new AuthException(ErrorCode2.PAYMENT_GENERAL_ERROR);
            ErrorCode2 error = e instanceof AuthException ? ((AuthException) e).getErrorCode() : ErrorCode2.PAYMENT_GENERAL_ERROR;
            // An AuthException without a message is rebuilt with the words of its code, e.g.
            // "payment user cancelled".
            if (e instanceof AuthException && TextUtils.isEmpty(e.getMessage())) e = new AuthException(error, error.getMessage());
            // The TransactionInfo names an AuthException by its enum name, e.g.
            // PAYMENT_USER_CANCELLED, and any other exception by its message.
            callback.onPaymentProcessed(TransactionStatus.CLOSED_WITH_ERROR, e, new TransactionInfo(TransactionStatus.CLOSED_WITH_ERROR,
                    error.getValue(), e instanceof AuthException ? error.name() : e.getMessage(), null));
            return;
        }
        // Only PROCESSED counts as success; any other status comes with an Exception holding the
        // transaction's error text.
        Exception e = info.getTransactionStatus() == TransactionStatus.PROCESSED ? null : new Exception(info.getTransactionError());
        callback.onPaymentProcessed(info.getTransactionStatus(), e, info);
    }

    /**
     * Opens the event's transaction on the server, then buys its denomination; a refused opening
     * ends with the server's code on the init callback.
     */
    public static void processEventPayment(Activity activity, GGPayment payment, String eventName, GGPayment.Denomination denomination,
                                           int requestCode, EventPayInitCallback initCallback, EventPayResponseCallback callback) {
        // The init request is built from the payment, the denomination's item id, the event name
        // and the country.
        Map params = EventInitReq.buildInitParams(new PaymentItem(payment), denomination.getItemId(), eventName, payment.getCountry());
        PaymentApiService.initEvent(params).continueWith(task -> {
            EventInitResp resp = task.getResult();
            // A response with a non-zero result code is refused even when hasError is false.
            if (task.isFaulted() || resp == null || resp.hasError() || resp.getResultCode() != 0) {
                // Transport or server errors give codeOf's code; a refused but well-formed
                // response gives its own result code, e.g. 3 stays 3.
                initCallback.onResultObtained(task.isFaulted() || resp == null || resp.hasError()
                        ? codeOf(task, resp) : resp.getResultCode(), null, errorOf(task, resp));
                return null;
            }
            // The init callback hears success first; the purchase's outcome follows later on the
            // other callback.
            initCallback.onResultObtained(0, resp.event_txn_id, null);
            // This purchase bypasses PaymentResultHandler, so only report answers it.
            purchase(activity, payment, denomination).continueWith(t -> {
                // The method reference adapts EventPayResponseCallback to PaymentCallback, which
                // has the same signature.
                report(t, callback::onPaymentProcessed);
                return null;
            }, Task.UI_THREAD_EXECUTOR);
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    /** The purchases the player owns on Google Play that are still to be consumed, as orders. */
    public static void obtainPendingTransactions(SdkFacade.PluginCallback<PaymentApiService.ApiResponse> callback) {
        // Built on the application context, so no activity is required.
        GoogleBillingHelper helper = new GoogleBillingHelper(SdkFacade.getAppContext());
        helper.queryAllPurchases().continueWith(task -> {
            // The helper is destroyed before the result is reported, on both paths.
            helper.onDestroy();
            if (task.isFaulted() || task.isCancelled()) {
                // A cancelled query has no error and gets a generic AuthException with ERROR.
                Exception e = task.getError() != null ? task.getError() : new AuthException(ErrorCode2.ERROR);
                callback.onPluginResult(new PaymentApiService.ApiResponse(null, ErrorCode2.ERROR, e));
            } else {
                // The task's result is taken as a Set of purchases and wrapped as it is.
                callback.onPluginResult(new PaymentApiService.ApiResponse(new QueryPurchaseResult((Set) task.getResult()), ErrorCode2.SUCCESS, null));
            }
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Commits every purchase the player owns on Google Play and consumes it, then reports each,
     * from offset on and at most limit; with pending payments asked for, the skipped ones too.
     */
    public static void scanGoogleInAppPurchaseInventory(Activity activity, String appId, String token, int offset, int limit,
                                                        String region, int topupLimit, boolean pendingGooglePlayPayments,
                                                        PurchaseCallback callback) {
        GoogleBillingHelper helper = new GoogleBillingHelper(activity);
        helper.connectAndCheckProduct(pendingGooglePlayPayments).continueWith(task -> {
            helper.onDestroy();
            List<PurchaseCallback.PurchaseResult> results = new ArrayList<>();
            // A faulted or cancelled scan still calls back, with an empty list.
            List<ConsumeResult> consumed = task.isFaulted() || task.isCancelled() ? null : (List<ConsumeResult>) task.getResult();
            if (consumed != null) {
                // Paging clamps both ends to the list size: with 5 results, offset 3 and limit 10
                // report items 3 and 4, and an offset of 5 or more reports none.
                for (ConsumeResult r : consumed.subList(Math.min(offset, consumed.size()), Math.min(offset + limit, consumed.size()))) {
                    CommitResp c = r.commitResp;
                    // The item id is the purchase's first SKU. Without a commit response the name
                    // and icon are null, the amount is 0 and the extra flag is false.
                    GoogleIapItemInfo info = new GoogleIapItemInfo.Builder().setItemId(r.purchase.getSkus().get(0))
                            .setItemName(c == null ? null : c.getItemName()).setIconUrl(c == null ? null : c.getItemIconUrl())
                            .setAppPointAmount(c == null ? 0 : c.getAppPointAmount()).setExtraData(c != null && c.isFreeItem()).build();
                    // A non-zero skip reason wins over the commit outcome; otherwise a commit
                    // response that exists and has not failed counts as a success.
                    if (r.skippedReason != 0) {
                        results.add(PurchaseCallback.PurchaseResult.skipped(info, r.skippedReason));
                    } else if (c != null && !c.hasFailed()) {
                        results.add(PurchaseCallback.PurchaseResult.succeeded(info));
                    } else {
                        // A missing commit response is reported as "Failed to commit".
                        results.add(PurchaseCallback.PurchaseResult.failed(info, c == null ? "Failed to commit" : c.describeResult()));
                    }
                }
            }
            callback.onResult(results);
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }
}
