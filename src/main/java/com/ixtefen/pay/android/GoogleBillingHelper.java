/*
 * Connects to Google Play Billing through a BillingManager, launches purchases, and turns
 * committed purchases into the result of a pending purchase task. The constructor observes the
 * manager's billing state, and each setup outcome lands in connectionTask. ensureConnected races
 * that task against a ten-second timer before any query or purchase. startPurchase records the
 * product in pendingProductId, registers this helper with the manager and launches the flow after
 * SKU, currency, session and eligibility checks. handlePurchases then matches a ConsumeResult to
 * that product and settles purchaseTask. onDestroy is called directly or when a FragmentActivity
 * host is destroyed; it cancels open tasks and removes the observer that observeForever would
 * otherwise keep attached.
 */
package com.ixtefen.pay.android;

import errors.AuthException;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Observer;

import bolts.Continuation;
import bolts.TaskCompletionSource;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.cache.PurchaseCommitCache;
import com.zalsabex.sdk.helper.AccountIdHelper;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.networking.model.BaseResp;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.PaymentEligibility;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.service.PaymentApiService;
import com.ixtefen.pay.android.data.ConsumeResult;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.helper.AppUtils;

import token.AccessToken2;
import auth.ResultBuilder;

import com.soldanor.freefireadv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

public class GoogleBillingHelper extends PaymentHandler implements androidx.lifecycle.LifecycleObserver {
    private static final long serialVersionUID = 6154860243536974973L;
    private static final String TAG = "google-iab";
    /**
     * The context kept as passed; it supplies the package name for handler registration and for
     * the account key.
     */
    private final transient Context context;
    private final Observer billingListener;
    private final BillingManager billingManager;
    public final Integer zoneId;
    public final Integer gameId;
    /**
     * Holds the outcome of the current purchase. startPurchase creates it and returns it to its
     * caller. handlePurchaseSuccess, reportPaymentResult or onDestroy complete it, and only the
     * first completion takes effect.
     */
    private transient TaskCompletionSource purchaseTask;
    /**
     * Holds the latest billing setup outcome. connectToPlayBillingService hands out the open one,
     * and setConnectionResult fills it, first replacing it when it is missing or already
     * completed.
     */
    private transient TaskCompletionSource connectionTask;
    private transient androidx.lifecycle.LifecycleObserver lifecycleObserver;
    /**
     * The open id of the active session, read only when both ids are set. The same value is used
     * for registerHandler and unregisterHandler.
     */
    public String accountId;
    /**
     * The product of the purchase in flight. startPurchase sets it, and handlePurchases clears it
     * on a match. While it is non-empty, startPurchase fails with "Processing another product."
     */
    public String pendingProductId;

    /**
     * Without game and zone ids the helper never calls updateUserInfo, and startPurchase and
     * onDestroy skip registering and unregistering it with the manager.
     */
    GoogleBillingHelper(Context applicationContext) {
        this(applicationContext, null, null);
    }

    GoogleBillingHelper(Context applicationContext, Integer gameId, Integer zoneId) {
        this.context = applicationContext;
        this.gameId = gameId;
        this.zoneId = zoneId;
        // The passed context may be an activity. Its application context is cast to Application
        // for the manager, while the original is kept for lifecycle registration and the package
        // name.
        this.billingManager = BillingManager.getInstance((Application) applicationContext.getApplicationContext());

        // The same listener instance is passed to removeObserver() in onDestroy, so it has to stay in this
        // field.
        this.billingListener = new Observer() {
            public void handleBillingResult(BillingResult billingResult) {
                if (billingResult == null) {
                    return;
                }

                int responseCode = billingResult.getResponseCode();
                if (responseCode == -1) { // service disconnected
                    onBillingServiceDisconnected();
                } else {
                    // Every other code, including 0, is treated as a setup outcome.
                    // onBillingSetupFinished maps it onto connectionTask.
                    onBillingSetupFinished(billingResult);
                }
            }

            @Override
            public void onChanged(Object o) {
                handleBillingResult((BillingResult) o);
            }
        };
        // observeForever is not bound to a lifecycle, so the observer stays attached until
        // onDestroy removes it. LiveData also delivers any value it already holds straight away,
        // so a stored setup result can reach onBillingSetupFinished during construction.
        this.billingManager.getBillingState().observeForever(billingListener);
        registerLifecycleObserver(applicationContext);

        // Both ids are needed before the user's open id, game and zone are passed to the manager.
        if (gameId != null && zoneId != null) {
            this.accountId = Session.getActiveSession().getOpenId();
            this.billingManager.updateUserInfo(accountId, gameId, zoneId);
        }
    }

    private void registerLifecycleObserver(Context context) {
        // Only a FragmentActivity gets an observer. With any other context, the owner has to call
        // onDestroy directly to detach the billing listener.
        if (!(context instanceof androidx.fragment.app.FragmentActivity)) {
            return;
        }
        final androidx.fragment.app.FragmentActivity activity = (androidx.fragment.app.FragmentActivity) context;
        // Every callback except onDestroy only forwards to the default implementation.
        this.lifecycleObserver = new androidx.lifecycle.DefaultLifecycleObserver() {
            @Override
            public void onCreate(androidx.lifecycle.LifecycleOwner owner) {
                androidx.lifecycle.DefaultLifecycleObserver.super.onCreate(owner);
            }

            @Override
            public void onStart(androidx.lifecycle.LifecycleOwner owner) {
                androidx.lifecycle.DefaultLifecycleObserver.super.onStart(owner);
            }

            @Override
            public void onResume(androidx.lifecycle.LifecycleOwner owner) {
                androidx.lifecycle.DefaultLifecycleObserver.super.onResume(owner);
            }

            @Override
            public void onPause(androidx.lifecycle.LifecycleOwner owner) {
                androidx.lifecycle.DefaultLifecycleObserver.super.onPause(owner);
            }

            @Override
            public void onDestroy(androidx.lifecycle.LifecycleOwner owner) {
                Log.d(TAG, "Activity is destroyed, start to release resource.");
                // The observer removes itself and clears the field before releasing the helper, so
                // later lifecycle events no longer reach it.
                activity.getLifecycle().removeObserver(lifecycleObserver);
                lifecycleObserver = null;
                GoogleBillingHelper.this.onDestroy();
            }

            @Override
            public void onStop(androidx.lifecycle.LifecycleOwner owner) {
                androidx.lifecycle.DefaultLifecycleObserver.super.onStop(owner);
            }
        };
        activity.getLifecycle().addObserver(this.lifecycleObserver);
    }

    private bolts.Task<Boolean> connectToPlayBillingService() {
        Log.d(TAG, "connectToPlayBillingService");
        // The existing connection task is returned unless it is completed. Otherwise a new one
        // is created.
        if (connectionTask != null && !connectionTask.getTask().isCompleted()) {
            return connectionTask.getTask();
        }

        // A fresh task resolves to true at once when the manager's stored state already has code
        // 0. Otherwise it stays open until onBillingSetupFinished fills it through
        // setConnectionResult.
        connectionTask = new TaskCompletionSource();
        BillingResult breakingResult = (BillingResult) billingManager.getBillingState().getValue();
        if (breakingResult != null && breakingResult.getResponseCode() ==  0) {
            connectionTask.setResult(true);
        }
        return connectionTask.getTask();
    }

    private bolts.Task<Boolean> ensureConnected() {
        // Races a ten-second timer against the connection task, and whenAny yields whichever
        // finishes first. The result task faults when that winner faulted, was cancelled or
        // produced false, and yields true otherwise.
        final bolts.CancellationTokenSource cancelToken = new bolts.CancellationTokenSource();
        return bolts.Task.whenAny((List) Arrays.asList(new bolts.Task[]{
                AppUtils.withTimeout(10L, TimeUnit.SECONDS, cancelToken),
                connectToPlayBillingService()})
        ).continueWith(new Continuation<bolts.Task<Boolean>, Boolean>() {
            @Override
            public Boolean then(bolts.Task<bolts.Task<Boolean>> task) throws Exception {
                // The token is signalled whichever task won, so the timer is told to stop once the
                // race is decided.
                cancelToken.cancel();

                bolts.Task<Boolean> result = task.getResult();
                if (result.isFaulted()) {
                    Log.d(TAG, "Failed to build connection: " + result.getError());
                    throw result.getError();
                }
                if (result.isCancelled()) {
                    Log.d(TAG, "Cancelled");
                    throw new CancellationException();
                }
                // A setup that ended with code 3 resolves connectionTask to false without an
                // exception, and it surfaces here as the "Disconnected" error.
                if (!result.getResult()) {
                    throw new Exception("Disconnected");
                }
                return true;
            }
        }, bolts.Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Picks the query type from isProductAvailable, which reports whether the product is a
     * subscription: true queries "subs" and anything else queries "inapp". The returned task
     * faults unless Play answers with code 0 and exactly one SkuDetails.
     */
    private bolts.Task<SkuDetails> querySkuDetails(String skuId) {
        return isProductAvailable(skuId)
                .onSuccessTask(task -> {
                    TaskCompletionSource skuTask = new TaskCompletionSource();
                    String skuType;
                    if (task.isFaulted() || task.isCancelled() || !task.getResult()) {
                        skuType = "inapp";
                    } else {
                        skuType = "subs";
                    }

                    SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(skuId)).setType(skuType).build();
                    // Do an asynchronous query for skuDetails
                    boolean called = billingManager.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            int responseCode = billingResult.getResponseCode();
                            Log.w(TAG, "querySkuDetailsAsync, responseCode = " + responseCode + ", skuDetailsList = " + skuDetailsList);
                            if (responseCode == 0) {
                                if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                    skuTask.setResult(skuDetailsList.get(0));
                                } else {
                                    Log.e(TAG, billingResult.getDebugMessage());
                                    skuTask.setError(new IllegalArgumentException("SkuDetails is not found, with Id: " + skuId));
                                }
                            } else {
                                skuTask.setError(new IllegalStateException("query skuDetails by id failed => " + responseCode + "\n" + billingResult.getDebugMessage()));
                            }
                        }
                    });

                    // A false return means the manager did not start the query, so the task is
                    // failed here rather than left open.
                    if (!called) {
                        skuTask.setError(new IllegalStateException("query skuDetails by id failed."));
                    }

                    return skuTask.getTask();
                });
    }

    /**
     * Resolves to true when productId is a subscription. "9999" and "android.test.purchased"
     * always give false, and a denomination found in the payment channel answers from
     * isSubscription(). Otherwise a "subs" query to Google decides, and a failed query, a null
     * list or no matching SKU counts as false.
     */
    private bolts.Task<Boolean> isProductAvailable(final String productId) {
        GGPayment.PaymentChannel channel = getPaymentChannel();
        if ("9999".equals(productId) || "android.test.purchased".equals(productId)) {
            return bolts.Task.forResult(false);
        }
        if (channel != null) {
            GGPayment.Denomination denomination = channel.findDenomination(productId);
            if (denomination != null) {
                return bolts.Task.forResult(denomination.isSubscription());
            }
        }
        // Sync product with Google
        return querySkuDetailsByType("subs", Collections.singletonList(productId))
                .continueWith(new Continuation<List<SkuDetails>, Boolean>() {
                    @Override
                    public Boolean then(bolts.Task<List<SkuDetails>> task) {
                        if (task.isFaulted() || task.isCancelled() || task.getResult() == null) {
                            return false;
                        }

                        final List<SkuDetails> result = task.getResult();
                        for (SkuDetails skuDetails : result) {
                            if (productId.equals(skuDetails.getSku())) {
                                return true;
                            }
                        }

                        return false;
                    }
                });
    }

    /**
     * Chains the SkuDetails lookup, then the currency, session and eligibility checks, then the
     * Play purchase sheet; a fault at any stage skips the later ones. The final Boolean is true
     * only when the manager reports code 0 for the launch, and a null or non-zero BillingResult
     * gives false without an error.
     */
    private bolts.Task<Boolean> launchBillingFlow(final Activity activity, final String productId, final PaymentItem paymentItem) {
        Log.d(TAG, "launchBillingFlow, productId = " + productId);

        if (TextUtils.isEmpty(productId)) {
            TaskCompletionSource productFetchTask = new TaskCompletionSource();
            productFetchTask.setError(new IllegalArgumentException("invalid productId"));
            return productFetchTask.getTask();
        }

        // "9999" is sent to Google as "android.test.purchased", and handlePurchases accepts that
        // SKU back for a pending "9999".
        final String skuId = productId.equals("9999") ? "android.test.purchased" : productId;
        final String accountId = paymentItem.getPayment().getAccountId();
        final Integer loginType = paymentItem.getPayment().getLoginType();
        final String currency = paymentItem.getDenomination().priceCode;
        return querySkuDetails(skuId).onSuccessTask(task -> {
            SkuDetails skuDetails = task.getResult();
            // An empty priceCode skips the currency check. Otherwise skuDetails.getPriceCurrencyCode() must equal it
            // exactly.
            if (!TextUtils.isEmpty(currency) && !TextUtils.equals(skuDetails.getPriceCurrencyCode(), currency)) {
                throw new IllegalArgumentException("Invalid purchase, detect incorrect currency ");
            }

            // A missing session or an absent or invalid token faults with GOP_ERROR_TOKEN, after
            // the SKU lookup has already run.
            Session session = Session.getActiveSession();
            if (session == null) {
                throw new AuthException(ErrorCode2.GOP_ERROR_TOKEN);
            }
            AccessToken2 accessToken = session.getAccessToken();
            if (accessToken == null || !accessToken.isValid()) {
                throw new AuthException(ErrorCode2.GOP_ERROR_TOKEN);
            }

            // Without an account id on the payment the eligibility call is skipped, and the
            // SkuDetails pass straight through.
            if (TextUtils.isEmpty(accountId)) {
                return bolts.Task.forResult(skuDetails);
            }
            return PaymentApiService.checkPaymentEligibility(accessToken, accountId, skuDetails, paymentItem, loginType)
                    .onSuccess(new Continuation<PaymentEligibility, SkuDetails>() {
                @Override
                public SkuDetails then(bolts.Task<PaymentEligibility> task) throws Exception {
                    PaymentEligibility result = task.getResult();
                    // An error response is turned into an AuthException built from its error code.
                    if (result.hasError()) {
                        throw new AuthException(BaseResp.errorFromCode(result.getErrorCode()));
                    } else {
                        Logger.info("payment eligibility result {eligible: " + result.eligible
                                + ", code:" + result.getResultCode()
                                + ", reason:" + result.reason + "}");
                        // For an ineligible result, the reason, local currency and limits are
                        // stored on paymentItem before the fault, so the caller's PaymentItem
                        // still carries them. The reason "local_currency_ban" gives
                        // GOP_RESTRICTED_CURRENCY, and any other reason gives GOP_TOPUP_EXCEEDED.
                        if (!result.eligible) {
                            Logger.info("payment eligibility result {eligible: " + result.eligible
                                    + ", code:" + result.getResultCode()
                                    + ", reason:" + result.reason + "}");
                            paymentItem.setReason(result.reason);
                            paymentItem.putExtra("local_currency_code", result.localCurrencyCode);
                            paymentItem.putExtra("total_limit_in_local_currency", result.totalLimitInLocalCurrency + "");
                            paymentItem.putExtra("remaining_amount_in_local_currency", result.remainingAmountInLocalCurrency + "");
                            if ("local_currency_ban".equals(result.reason)) {
                                throw new AuthException(ErrorCode2.GOP_RESTRICTED_CURRENCY);
                            }
                            throw new AuthException(ErrorCode2.GOP_TOPUP_EXCEEDED);
                        } else {
                            return skuDetails;
                        }
                    }
                }
            });
        }).onSuccess(task -> {
            SkuDetails skuDetail = task.getResult();

            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetail);

            // The key is the open id followed by the package name, so open id "u1" with package
            // "a.b" gives "u1a.b". AccountIdHelper.generate turns that key into the account id
            // sent to Play.
            String originalKey = Session.getActiveSession().getOpenId() + context.getPackageName();
            String googleAccountId = AccountIdHelper.generate(originalKey);

            // The transaction info is saved before the sheet opens, so it is already stored when
            // Play reports the purchase.
            PurchaseCommitCache.saveTransactionInfo(googleAccountId, accountId, skuDetail);
            // Joins the ids with '#', so gameId 12 and zoneId 3 give "12#3".
            String profileId = gameId + "#" + zoneId;

            // The raw key is logged only in the TEST environment.
            if (SdkConfig.getEnvironment() == SdkConfig.Environment.TEST) {
                Log.d(TAG, "Original key: " + originalKey + ", Account ID: " + googleAccountId);
            }

            flowParams.setObfuscatedAccountId(googleAccountId);
            flowParams.setObfuscatedProfileId(profileId);
            BillingResult responseCode = billingManager.launchBillingFlow(activity, flowParams.build());
            if (responseCode != null) {
                if (responseCode.getResponseCode() != 0) {
                    Log.w(TAG, "onSkuDetailsResponse, res.getResponseCode() = " + responseCode.getResponseCode());
                    return false;
                } else {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Packs the commit details and the purchase quantity into Intent extras, converts them to a
     * map and completes purchaseTask with a success result. It returns true only when purchaseTask
     * exists and both ids are set, the same rule reportPaymentResult follows.
     */
    private boolean handlePurchaseSuccess(final Purchase purchase, CommitResp commitResp) {
        int quantity = purchase.getQuantity();
        Intent i = new Intent();
        i.putExtra("app_point_amount", commitResp.getAppPointAmount());
        String transactionId = commitResp.getCurrentCommitTxnId();
        // Falls back to purchase.getOrderId() when the commit has no transaction id.
        if (TextUtils.isEmpty(transactionId)) {
            transactionId = purchase.getOrderId();
        }
        i.putExtra("txn_id", transactionId);
        i.putExtra("item_name", commitResp.getItemName());
        i.putExtra("rebate_card_id", commitResp.getRebateCardId());
        i.putExtra("remaining_days", commitResp.getRemainingDays());
        i.putExtra("quantity", quantity);
        if (purchaseTask != null) {
            purchaseTask.trySetResult(ResultBuilder.success(null, AppUtils.bundleToMap(i.getExtras())));
            if (gameId != null && zoneId != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-OK response, or a query that did not start, resolves the task with null instead of an
     * error. Callers therefore have to treat null as "no details".
     */
    private bolts.Task<List<SkuDetails>> querySkuDetailsByType(String skuType, List<String> productIdList) {
        final TaskCompletionSource skuTask = new TaskCompletionSource();
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(productIdList)
                .setType(skuType).build();

        // Do an asynchronous query for skuDetails
        boolean called = billingManager.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsLists) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == 0) {
                    if (!skuTask.trySetResult(skuDetailsLists)) {
                        Logger.error("onSkuDetailsResponse: trySetResult failed upon OK resp");
                    }
                } else {
                    Log.e(TAG, responseCode + ": " + billingResult.getDebugMessage());
                    if (!skuTask.trySetResult(null)) {
                        Logger.error("onSkuDetailsResponse: trySetResult failed up resp: %d, %s", responseCode, billingResult.getDebugMessage());
                    }
                }
            }
        });

        if (!called) {
            if (!skuTask.getTask().isCompleted()) {
                skuTask.setResult(null);
            }
        }

        return skuTask.getTask();
    }

    /**
     * A missing task, or one that is completed, is replaced so that this setup result has a
     * task to land on.
     */
    private void setConnectionResult(boolean successful, Exception exception) {
        if (connectionTask == null || connectionTask.getTask().isCompleted()) {
            connectionTask = new TaskCompletionSource();
        }

        // An exception takes precedence over successful. Code 3 arrives with false and no
        // exception, and any code other than 0 and 3 arrives with an exception.
        if (exception != null) {
            if (!connectionTask.trySetError(exception)) {
                Logger.error("setConnectionResult: trySetError failed: %s", exception.getMessage());
            }
        } else {
            if (!connectionTask.trySetResult(successful)) {
                Logger.error("setConnectionResult: trySetResult failed: %b", successful);
            }
        }
    }

    /**
     * Returns true only when a purchase task exists and both ids are set. The "Wrong state."
     * warning does not stop the result from being passed to trySetResult().
     */
    public boolean reportPaymentResult(String message, ErrorCode2 err) {
        if (purchaseTask != null) {
            if (purchaseTask.getTask().isCompleted()) {
                Log.w(TAG, "Wrong state.");
            }
            // trySetResult leaves an already completed task unchanged, so the first outcome wins.
            purchaseTask.trySetResult(ResultBuilder.error(null, err, message));
            if (gameId != null && zoneId != null) {
                return true;
            }
        }

        return false;
    }

    /*internal*/ bolts.Task<List<ConsumeResult>> connectAndCheck() {
        return connectAndCheckProduct(false);
    }

    /*internal*/ bolts.Task<List<ConsumeResult>> connectAndCheckProduct(final boolean checkProduct) {
        // A timeout, cancellation or failed setup faults the returned task without any purchase
        // query, and checkProduct reaches queryPurchasesAsync unchanged.
        return ensureConnected()
                .onSuccessTask(new Continuation<Boolean, bolts.Task<List<ConsumeResult>>>() {
                    @Override
                    public bolts.Task<List<ConsumeResult>> then(bolts.Task<Boolean> task) {
                        return billingManager.queryPurchasesAsync(checkProduct);
                    }
                });
    }

    /**
     * Only logs. connectionTask is left as it is, so a pending ensureConnected is settled by the
     * next setup result or by its timer.
     */
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected, reconnecting");
    }

    /**
     * Code 0 resolves connectionTask to true and code 3 to false. Any other code faults it with
     * text such as "6: " followed by the debug message.
     */
    public void onBillingSetupFinished(final BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == 0) {
            Log.d(TAG, "onBillingSetupFinished successfully");
            setConnectionResult(true, null);
        } else if (responseCode == 3) {
            Log.d(TAG, billingResult.getDebugMessage());
            setConnectionResult(false, null);
        } else {
            Log.d(TAG, billingResult.getDebugMessage());
            setConnectionResult(false, new Exception(responseCode + ": " + billingResult.getDebugMessage()));
        }
    }

    /**
     * Settles purchaseTask from the first result whose first SKU equals pendingProductId, or is
     * "android.test.purchased" while "9999" is pending; later results are not examined. The checks
     * run in order: subscription binding, pending-transaction code, missing or failed commit, then
     * purchase state 2 (pending) or 1 (purchased); any other state is an error. When nothing
     * matches, including for an empty list, a general error with an empty message is reported.
     */
    public boolean handlePurchases(List<ConsumeResult> results) {
        for (ConsumeResult result : results) {
            Purchase purchase = result.purchase;
            CommitResp commitResp = result.commitResp;

            ArrayList<String> skus = purchase.getSkus();
            boolean itemMatches = skus.get(0).equals(pendingProductId);
            boolean testProductMatches = "android.test.purchased".equals(skus.get(0))
                        && "9999".equals(pendingProductId);
            if (!itemMatches && !testProductMatches) {
                continue;
            }

            // Cleared before any outcome is reported, so startPurchase accepts a new product once
            // this one is settled.
            pendingProductId = null;
            if (commitResp != null && ResultCode.ERR_SUBS_BINDING.getCode() == commitResp.getResultCode()) {
                return reportPaymentResult(commitResp.getErrorMessage(), ErrorCode2.PAYMENT_ERROR_SUBSCRIPTION_BINDING);
            }
            if (commitResp != null && ResultCode.PENDING_TRANSACTION.getCode() == commitResp.getResultCode()) {
                return reportPaymentResult(commitResp.getErrorMessage(), ErrorCode2.PAYMENT_ERROR_PENDING_TRANSACTION);
            }
            if (commitResp == null || commitResp.hasError()) {
                // Failed to committed.
                return reportPaymentResult(commitResp != null ? commitResp.getErrorMessage() : "Failed to commit", ErrorCode2.PAYMENT_GENERAL_ERROR);
            }

            // check for pending transactions
            if (purchase.getPurchaseState() == 2) {
                return reportPaymentResult("Pending transaction", ErrorCode2.PAYMENT_ERROR_PENDING_TRANSACTION);
            } else if(purchase.getPurchaseState() == 1) {
                            return handlePurchaseSuccess(purchase, commitResp);
            }

            // Others are bad
            return reportPaymentResult("Purchase state is incorrect.", ErrorCode2.PAYMENT_GENERAL_ERROR);
        }

        // Nothing matched.
        return reportPaymentResult("", ErrorCode2.PAYMENT_GENERAL_ERROR);
    }

    /*internal*/ bolts.Task<Set<Purchase>> queryAllPurchases() {
        // Fails without querying when the connection cannot be ensured.
        return ensureConnected().onSuccessTask(task -> {
                    return billingManager.queryAllPurchases();
                });
    }

    /*internal*/ bolts.Task<List<SkuDetails>> queryAllSkuDetails(final List<String> inappSkus, final List<String> subsSkus) {

        // Runs the inapp and subs queries together and joins their lists with inapp entries first.
        // A faulted or cancelled combined task yields null rather than an error.
        return ensureConnected().onSuccessTask(new Continuation<Boolean, bolts.Task<List<SkuDetails>>>() {
            @Override
            public bolts.Task<List<SkuDetails>> then(bolts.Task<Boolean> task) {
                return bolts.Task.whenAllResult(Arrays.asList(
                                querySkuDetailsByType("inapp", inappSkus),
                                querySkuDetailsByType("subs", subsSkus)))
                        .continueWith(new Continuation<List<List<SkuDetails>>, List<SkuDetails>>() {
                            @Override
                            public List<SkuDetails> then(bolts.Task<List<List<SkuDetails>>> task) {
                                if (task.isFaulted() || task.isCancelled() || task.getResult() == null) {
                                    return null;
                                }

                                List<List<SkuDetails>> skuDetailsLists = task.getResult();
                                List<SkuDetails> result = new ArrayList<>();
                                for (List<SkuDetails> aSkuDetailsList : skuDetailsLists) {
                                    result.addAll(aSkuDetailsList);
                                }
                                return result;
                            }
                        });
            }
        });
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getResources().getString(R.string.payment_channel_google_play);
    }

    @Override
    public int getIconResId() {
        return R.drawable.icon_google_play;
    }

    /**
     * trySetCancelled leaves completed tasks alone, so only open ones are cancelled. The handler
     * is unregistered only when a purchase was started with both ids, matching where startPurchase
     * registered it. Removing billingListener ends the observeForever subscription.
     */
    @Override
    /*internal*/ void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (connectionTask != null) {
            connectionTask.trySetCancelled();
        }
        if (purchaseTask != null) {
            purchaseTask.trySetCancelled();
            if (gameId != null && zoneId != null) {
                billingManager.unregisterHandler(accountId, context.getPackageName(), gameId, zoneId);
            }
        }

        billingManager.getBillingState().removeObserver(billingListener);
    }

    /**
     * The returned task completes with the purchase outcome, not with the launch. A failed,
     * cancelled or false launch errors purchaseTask; otherwise it waits for handlePurchases,
     * reportPaymentResult or onDestroy.
     */
    @Override
    /*internal*/ bolts.Task startPurchase(final Activity activity, final PaymentItem paymentItem, final String productId) {
        // Returns the existing purchase task unless it is completed.
        if (purchaseTask != null && !purchaseTask.getTask().isCompleted()) {
            return purchaseTask.getTask();
        }

        // The new task is created before the pending-product check, so a rejected call still
        // replaces purchaseTask with a failed one.
        purchaseTask = new TaskCompletionSource();
        if (!TextUtils.isEmpty(pendingProductId)) {
            purchaseTask.setError(new Exception("Processing another product."));
            return purchaseTask.getTask();
        }

        // Registers this helper with the manager under account, package, game and zone. The same
        // key is unregistered after a failed launch or in onDestroy.
        if (gameId != null && zoneId != null) {
            accountId = Session.getActiveSession().getOpenId();
            this.billingManager.registerHandler(accountId, this.context.getPackageName(), gameId, zoneId, GoogleBillingHelper.this);
        }

        // Set after the checks and before connecting, so handlePurchases can match this flow's
        // result.
        pendingProductId = productId;
        // Both stages run on the UI thread, where launchBillingFlow opens the Play sheet from the
        // activity.
        return ensureConnected().onSuccessTask(
                new Continuation<Boolean, bolts.Task<Boolean>>() {
                    @Override
                    public bolts.Task<Boolean> then(bolts.Task<Boolean> task) {
                        return launchBillingFlow(activity, productId, paymentItem);
                    }
                }, bolts.Task.UI_THREAD_EXECUTOR).continueWithTask(new Continuation<Boolean, bolts.Task<Object>>() {
            @Override
            public bolts.Task then(bolts.Task<Boolean> task) {
                // On any failed or false launch, purchaseTask receives task.getError() and the listener
                // registered above is removed.
                if (task.isFaulted() || task.isCancelled() || !task.getResult().booleanValue()) {
                    purchaseTask.trySetError(task.getError());
                    if (gameId != null && zoneId != null) {
                        billingManager.unregisterHandler(GoogleBillingHelper.this.accountId, context.getPackageName(), gameId, zoneId);
                    }
                }

                return purchaseTask.getTask();
            }
        }, bolts.Task.UI_THREAD_EXECUTOR);
    }
}
