/*
 * Runs Google Play billing work for callers through two static entry points. queryPurchasedItems
 * connects through a GoogleBillingHelper built on the app context and wraps the returned purchase
 * set in a QueryPurchaseResult. purchaseItem first checks Play Services and assembles a GGPayment
 * from the session and its arguments. It then has a helper connect and query purchases, and turns
 * each ConsumeResult into a PurchaseCallback.PurchaseResult. The delegate receives one list on the
 * UI thread, and the list is empty when Play Services is unavailable or the connection or query
 * fails.
 */
package com.ixtefen.pay.android;

import availability.ServiceStatus;

import android.content.Context;

import bolts.Continuation;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.ixtefen.pay.android.data.ConsumeResult;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GoogleIapItemInfo;
import com.ixtefen.pay.android.data.QueryPurchaseResult;
import com.ixtefen.pay.android.helper.PlayServicesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class PurchaseFlow {

    /**
     * The helper gets no gameId or zoneId, so its constructor skips reading the open id and
     * calling updateUserInfo. continueWith runs even when connecting or querying faults, and the
     * result is then built from task.getResult().
     */
    static bolts.Task<QueryPurchaseResult> queryPurchasedItems() {
        return new GoogleBillingHelper(SdkFacade.getAppContext()).queryAllPurchases()
                .continueWith(task -> {
                    final Set<Purchase> purchaseSet = task.getResult();
                    return new QueryPurchaseResult(purchaseSet);
                });
    }

    /**
     * Runs the Google Play purchase flow and reports one result per consumed purchase to the delegate.
     */
    static void purchaseItem(final Context activity,
                             String merchantUserId,
                             String itemId,
                             int gameId,
                             int zoneId,
                             String extraInfo,
                             int quantity,
                             boolean queryExistingPurchases,
                             final PurchaseCallback delegate) {
        // When Play Services reports an error, the delegate gets an empty list and nothing else
        // runs, so no helper is created on this path.
        ServiceStatus status = PlayServicesUtils.checkAvailability(activity);
        if (status.hasError()) {
            PlayServicesUtils.logError(status);
            List<PurchaseCallback.PurchaseResult> purchaseResults = new ArrayList<>();
            delegate.onResult(purchaseResults);
            return;
        }

        PaymentItem paymentItem = new PaymentItem();
        // The token and app id are read from the Session singleton. extraInfo is set only when
        // non-null, so a null leaves the builder's default in place.
        GGPayment.GGPaymentBuilder builder = new GGPayment.GGPaymentBuilder()
                .setMerchantUserId(merchantUserId)
                .setToken(Session.getInstance().getAccessToken().getToken())
                .setItemId(itemId)
                .setGameId(gameId)
                .setZoneId(zoneId)
                .setAppId(Session.getInstance().getAppId());
        if (extraInfo != null) {
            builder.setExtraInfo(extraInfo);
        }
        builder.setQuantity(quantity);
        paymentItem.setPayment(builder.build());
        // Passing both ids makes the constructor read the open id and call updateUserInfo. If
        // activity is a FragmentActivity, the helper is also tied to its lifecycle.
        GoogleBillingHelper helper = new GoogleBillingHelper(activity, gameId, zoneId);

        // queryExistingPurchases is passed on as checkProduct to the manager's purchase query. The
        // continuation runs on the UI thread, so the delegate is called there.
        helper.connectAndCheckProduct(queryExistingPurchases)
                .continueWith(new Continuation<List<ConsumeResult>, Void>() {
                    @Override
                    public Void then(final bolts.Task<List<ConsumeResult>> task) {
                        List<PurchaseCallback.PurchaseResult> purchaseResults = new ArrayList<>();
                        if (task.isFaulted() || task.isCancelled() || task.getResult() == null) {
                            delegate.onResult(purchaseResults);
                            return null;
                        }
                        List<ConsumeResult> results =  task.getResult();
                        for (ConsumeResult result : results) {
                            Purchase purchase = result.purchase;
                            CommitResp commitResp = result.commitResp;
                            // The first entry of the list from purchase.j() serves as the item id
                            // in every branch below.
                            ArrayList<String> skus = purchase.j();
                            // With no commit response, a skippedReason of -1 means there is no
                            // skip reason and the item is reported as failed with "error_unknown".
                            // Any other value, for example 4, is reported as skipped with the
                            // message "4".
                            if (commitResp == null) {
                                GoogleIapItemInfo googleIapItemInfo = new GoogleIapItemInfo.Builder()
                                        .setItemId(skus.get(0))
                                        .build();
                                int skippedReason = result.skippedReason;
                                if (skippedReason != -1) {
                                    purchaseResults.add(PurchaseCallback.PurchaseResult.skipped(googleIapItemInfo, skippedReason));
                                } else {
                                    purchaseResults.add(PurchaseCallback.PurchaseResult.failed(googleIapItemInfo, "error_unknown"));
                                }
                                continue;
                            }
                            // An item counts as succeeded only when the commit has no error and
                            // purchase.e() returns 1. The item details then come from the commit
                            // response.
                            if (!commitResp.hasError() && purchase.e() == 1) {
                                GoogleIapItemInfo googleIapItemInfo = new GoogleIapItemInfo.Builder()
                                        .setItemId(skus.get(0))
                                        .setItemName(commitResp.getItemName())
                                        .setIconUrl(commitResp.getIconUrl())
                                        .setAppPointAmount(commitResp.getAppPointAmount())
                                        .setExtraData(commitResp.getExtraData())
                                        .build();
                                purchaseResults.add(PurchaseCallback.PurchaseResult.succeeded(googleIapItemInfo));
                                continue;
                            }

                            // Any remaining case, such as a commit error, is reported as failed
                            // with the commit's error message.
                            purchaseResults.add(PurchaseCallback.PurchaseResult.failed(new GoogleIapItemInfo.Builder().setItemId(skus.get(0)).build(), commitResp.getErrorMessage()));
                        }

                        // The delegate is called before onDestroy. onDestroy cancels the helper's
                        // open tasks and detaches its billing-state observer.
                        delegate.onResult(purchaseResults);
                        helper.onDestroy();
                        return null;
                    }
                }, bolts.Task.UI_THREAD_EXECUTOR);
    }
}
