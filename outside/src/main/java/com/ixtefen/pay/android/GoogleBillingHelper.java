package com.ixtefen.pay.android;

import errors.AuthException;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.B_2;

import b1.g_2;
import b1.j_2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.cache.PurchaseCommitCache;
import com.zalsabex.sdk.helper.AccountKeyUtils;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.networking.model.BaseResp;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.PaymentEligibility;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.service.PaymentApiService;
import com.ixtefen.pay.android.data.ConsumeResult;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.helper.AppUtils;

import auth.AccessToken2;
import auth.ResultBuilder;

import res.Drawables;
import res.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

/**
 * Wraps the application-wide BillingManager for one context. At most one purchase is tracked at a
 * time, through purchaseTask and pendingProductId.
 */
public class GoogleBillingHelper extends PaymentHandler implements androidx.lifecycle.q_2 {
    private static final long serialVersionUID = 6154860243536974973L;
    private static final String TAG = "google-iab";
    private final transient Context context;
    private final B_2 billingListener;
    private final BillingManager billingManager;
    public final Integer zoneId;
    public final Integer gameId;
    private transient j_2 purchaseTask;
    private transient j_2 connectionTask;
    private transient androidx.lifecycle.q_2 lifecycleObserver;
    public String accountId;
    public String pendingProductId;

    GoogleBillingHelper(Context applicationContext) {
        this(applicationContext, null, null);
    }

    GoogleBillingHelper(Context applicationContext, Integer gameId, Integer zoneId) {
        this.context = applicationContext;
        this.gameId = gameId;
        this.zoneId = zoneId;
        // BillingManager is looked up per Application, so every helper in the app shares it and
        // its connection result.
        this.billingManager = BillingManager.getInstance((Application) applicationContext.getApplicationContext());

        // The same listener instance is passed to n() in onDestroy, so it has to stay in this
        // field.
        this.billingListener = new B_2() {
            public void handleBillingResult(com.android.billingclient.api.i_2 billingResult) {
                if (billingResult == null) {
                    return;
                }

                int responseCode = billingResult.b();
                // Only -1 goes to the disconnect handler, which just logs. Every other code, error
                // codes included, goes to onBillingSetupFinished.
                if (responseCode == -1) { // service disconnected
                    onBillingServiceDisconnected();
                } else {
                    onBillingSetupFinished(billingResult);
                }
            }

            @Override
            public void d(Object o) {
                handleBillingResult((com.android.billingclient.api.i_2) o);
            }
        };
        this.billingManager.getConnectionResult().j(billingListener);
        registerLifecycleObserver(applicationContext);

        // An account is set up only when both ids are present. The one-argument constructor never
        // does it.
        if (gameId != null && zoneId != null) {
            this.accountId = Session.getInstance().getOpenId();
            this.billingManager.setupAccount(accountId, gameId, zoneId);
        }
    }

    private void registerLifecycleObserver(Context context) {
        // Only contexts of this activity type get an observer. For any other context, nothing in
        // this class calls onDestroy automatically.
        if (!(context instanceof androidx.fragment.app.h_2)) {
            return;
        }
        final androidx.fragment.app.h_2 activity = (androidx.fragment.app.h_2) context;
        this.lifecycleObserver = new androidx.lifecycle.e_2() {
            @Override
            public void a(androidx.lifecycle.r_2 owner) {
                androidx.lifecycle.d_2.d(this, owner);
            }

            @Override
            public void b(androidx.lifecycle.r_2 owner) {
                androidx.lifecycle.d_2.a(this, owner);
            }

            @Override
            public void d(androidx.lifecycle.r_2 owner) {
                androidx.lifecycle.d_2.c(this, owner);
            }

            @Override
            public void e(androidx.lifecycle.r_2 owner) {
                androidx.lifecycle.d_2.f(this, owner);
            }

            @Override
            public void f(androidx.lifecycle.r_2 owner) {
                // The field is read before it is cleared, so these two lines must keep their
                // order. After that the helper releases its tasks and listener.
                Log.d(TAG, "Activity is destroyed, start to release resource.");
                activity.getLifecycle().d(lifecycleObserver);
                lifecycleObserver = null;
                onDestroy();
            }

            @Override
            public void h(androidx.lifecycle.r_2 owner) {
                androidx.lifecycle.d_2.e(this, owner);
            }
        };
        activity.getLifecycle().a(this.lifecycleObserver);
    }

    private b1.i_2<Boolean> connectToPlayBillingService() {
        Log.d(TAG, "connectToPlayBillingService");
        // The existing connection task is returned unless its a().y() is true. Otherwise a new one
        // is created.
        if (connectionTask != null && !connectionTask.a().y()) {
            return connectionTask.a();
        }

        connectionTask = new j_2();
        com.android.billingclient.api.i_2 breakingResult = (com.android.billingclient.api.i_2) billingManager.getConnectionResult().f();
        // If the shared connection result already holds code 0, the new task is resolved with true
        // at once. Otherwise it waits for onBillingSetupFinished to settle it through
        // setConnectionResult.
        if (breakingResult != null && breakingResult.b() ==  0) {
            connectionTask.d(true);
        }
        return connectionTask.a();
    }

    private b1.i_2<Boolean> ensureConnected() {
        final b1.f_2 cancelToken = new b1.f_2();
        // The connection is paired with a 10-second delay that shares cancelToken with the
        // continuation below.
        return b1.i_2.N(Arrays.asList(new b1.i_2[]{
                AppUtils.delay(10L, TimeUnit.SECONDS, cancelToken),
                connectToPlayBillingService()})
        ).l(new g_2<b1.i_2<Boolean>, Boolean>() {
            @Override
            public Boolean a(b1.i_2<b1.i_2<Boolean>> task) throws Exception {
                // cancelToken is invoked before the result is inspected, whichever task came back.
                cancelToken.a();

                b1.i_2<Boolean> result = task.v();
                if (result.z()) {
                    Log.d(TAG, "Failed to build connection: " + result.u());
                    throw result.u();
                }
                if (result.x()) {
                    Log.d(TAG, "Cancelled");
                    throw new CancellationException();
                }
                // A false result, which setup code 3 produces, becomes a "Disconnected" exception.
                // Callers therefore see code 3 as a failure.
                if (!result.v()) {
                    throw new Exception("Disconnected");
                }
                return true;
            }
        }, b1.i_2.k);
    }

    private b1.i_2<SkuDetails> querySkuDetails(String skuId) {
        return isProductAvailable(skuId)
                .C(task -> {
                    j_2 skuTask = new j_2();
                    String skuType;
                    // Anything other than a positive availability answer selects "inapp",
                    // including lookup errors. Only true selects "subs".
                    if (task.z() || task.x() || !task.v()) {
                        skuType = "inapp";
                    } else {
                        skuType = "subs";
                    }

                    com.android.billingclient.api.q_2 skuDetailsParams = com.android.billingclient.api.q_2.c().b(Collections.singletonList(skuId)).c(skuType).a();
                    // Do an asynchronous query for skuDetails
                    boolean called = billingManager.querySkuDetailsAsync(skuDetailsParams, new com.android.billingclient.api.r_2() {
                        @Override
                        public void a(com.android.billingclient.api.i_2 billingResult, List<SkuDetails> skuDetailsList) {
                            int responseCode = billingResult.b();
                            Log.w(TAG, "querySkuDetailsAsync, responseCode = " + responseCode + ", skuDetailsList = " + skuDetailsList);
                            if (responseCode == 0) {
                                // The query names a single SKU, so exactly one detail is required.
                                // Zero or several are rejected with IllegalArgumentException.
                                if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                    skuTask.d(skuDetailsList.get(0));
                                } else {
                                    Log.e(TAG, billingResult.a());
                                    skuTask.c(new IllegalArgumentException("SkuDetails is not found, with Id: " + skuId));
                                }
                            } else {
                                skuTask.c(new IllegalStateException("query skuDetails by id failed => " + responseCode + "\n" + billingResult.a()));
                            }
                        }
                    });

                    // When the query call returns false, the task is rejected here instead of
                    // waiting for the callback.
                    if (!called) {
                        skuTask.c(new IllegalStateException("query skuDetails by id failed."));
                    }

                    return skuTask.a();
                });
    }

    private b1.i_2<Boolean> isProductAvailable(final String productId) {
        GGPayment.PaymentChannel channel = getPaymentChannel();
        // The test ids "9999" and "android.test.purchased" always count as non-subscriptions.
        // After them the channel's denomination decides, and only if neither applies is a live
        // "subs" query made.
        if ("9999".equals(productId) || "android.test.purchased".equals(productId)) {
            return b1.i_2.t(false);
        }
        if (channel != null) {
            GGPayment.Denomination denomination = channel.findDenomination(productId);
            if (denomination != null) {
                return b1.i_2.t(denomination.isSubscription());
            }
        }
        // Sync product with Google
        return querySkuDetailsByType("subs", Collections.singletonList(productId))
                .k(new g_2<List<SkuDetails>, Boolean>() {
                    @Override
                    public Boolean a(b1.i_2<List<SkuDetails>> task) {
                        // A failed or null lookup counts as "not a subscription", so
                        // querySkuDetails falls back to "inapp".
                        if (task.z() || task.x() || task.v() == null) {
                            return false;
                        }

                        final List<SkuDetails> result = task.v();
                        for (SkuDetails skuDetails : result) {
                            if (productId.equals(skuDetails.d())) {
                                return true;
                            }
                        }

                        return false;
                    }
                });
    }

    private b1.i_2<Boolean> launchBillingFlow(final Activity activity, final String productId, final PaymentItem paymentItem) {
        Log.d(TAG, "launchBillingFlow, productId = " + productId);

        if (TextUtils.isEmpty(productId)) {
            j_2 productFetchTask = new j_2();
            productFetchTask.c(new IllegalArgumentException("invalid productId"));
            return productFetchTask.a();
        }

        // "9999" goes to Google Play as "android.test.purchased". handlePurchases maps the pair
        // back when matching.
        final String skuId = productId.equals("9999") ? "android.test.purchased" : productId;
        final String accountId = paymentItem.getPayment().getAccountId();
        final Integer loginType = paymentItem.getPayment().getLoginType();
        final String currency = paymentItem.getDenomination().priceCode;
        return querySkuDetails(skuId).C(task -> {
            SkuDetails skuDetails = task.v();
            // An empty priceCode skips the currency check. Otherwise skuDetails.c() must equal it
            // exactly.
            if (!TextUtils.isEmpty(currency) && !TextUtils.equals(skuDetails.c(), currency)) {
                throw new IllegalArgumentException("Invalid purchase, detect incorrect currency ");
            }

            Session session = Session.getInstance();
            if (session == null) {
                throw new AuthException(PaymentError.GOP_ERROR_TOKEN);
            }
            AccessToken2 accessToken = session.getAccessToken();
            if (accessToken == null || !accessToken.isValid()) {
                throw new AuthException(PaymentError.GOP_ERROR_TOKEN);
            }

            // A payment with no account id skips the eligibility check and goes straight to the
            // billing flow.
            if (TextUtils.isEmpty(accountId)) {
                return b1.i_2.t(skuDetails);
            }
            return PaymentApiService.checkEligibility(accessToken, accountId, skuDetails, paymentItem, loginType)
                    .A(new g_2<PaymentEligibility, SkuDetails>() {
                @Override
                public SkuDetails a(b1.i_2<PaymentEligibility> task) throws Exception {
                    PaymentEligibility result = task.v();
                    if (result.hasError()) {
                        throw new AuthException(BaseResp.toPaymentError(result.getError()));
                    } else {
                        Logger.info("payment eligibility result {eligible: " + result.eligible
                                + ", code:" + result.getCode()
                                + ", reason:" + result.reason + "}");
                        // For an ineligible result, the reason and limits are copied onto the
                        // payment item before throwing, so they stay on the item after the error.
                        // Numbers become text, e.g. 500 becomes "500".
                        if (!result.eligible) {
                            Logger.info("payment eligibility result {eligible: " + result.eligible
                                    + ", code:" + result.getCode()
                                    + ", reason:" + result.reason + "}");
                            paymentItem.setReason(result.reason);
                            paymentItem.putExtra("local_currency_code", result.localCurrencyCode);
                            paymentItem.putExtra("total_limit_in_local_currency", result.totalLimitInLocalCurrency + "");
                            paymentItem.putExtra("remaining_amount_in_local_currency", result.remainingAmountInLocalCurrency + "");
                            // Only "local_currency_ban" maps to a restricted-currency error. Every
                            // other reason is reported as top-up exceeded.
                            if ("local_currency_ban".equals(result.reason)) {
                                throw new AuthException(PaymentError.GOP_RESTRICTED_CURRENCY);
                            }
                            throw new AuthException(PaymentError.GOP_TOPUP_EXCEEDED);
                        } else {
                            return skuDetails;
                        }
                    }
                }
            });
        }).A(task -> {
            SkuDetails skuDetail = task.v();

            com.android.billingclient.api.h_2.a_2 flowParams = com.android.billingclient.api.h_2.a().e(skuDetail);

            // The account key is the hash of the open id followed by the package name. For
            // example, open id "42" with package "com.x" hashes "42com.x".
            String originalKey = Session.getInstance().getOpenId() + context.getPackageName();
            String googleAccountId = AccountKeyUtils.hash(originalKey);

            // The cache is written before launch, so the entry exists even when launch then fails.
            PurchaseCommitCache.save(googleAccountId, accountId, skuDetail);
            // Game 7 and zone 2 give "7#2". With the one-argument constructor this becomes
            // "null#null".
            String profileId = gameId + "#" + zoneId;

            if (SdkConfig.getEnvironment() == SdkConfig.Environment2.TEST) {
                Log.d(TAG, "Original key: " + originalKey + ", Account ID: " + googleAccountId);
            }

            flowParams.c(googleAccountId);
            flowParams.d(profileId);
            flowParams.b(paymentItem.getPayment().getQuantity());
            // A null result or any code other than 0 counts as a failed launch. startPurchase then
            // fails purchaseTask.
            com.android.billingclient.api.i_2 responseCode = billingManager.launchBillingFlow(activity, flowParams.a());
            if (responseCode != null) {
                if (responseCode.b() != 0) {
                    Log.w(TAG, "onSkuDetailsResponse, res.getResponseCode() = " + responseCode.b());
                    return false;
                } else {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Returns true only when a purchase task exists and both game and zone ids are set.
     */
    private boolean handlePurchaseSuccess(final Purchase purchase, CommitResp commitResp) {
        int quantity = purchase.h();
        Intent i = new Intent();
        i.putExtra("app_point_amount", commitResp.getAppPointAmount());
        String transactionId = commitResp.getTransactionId();
        // Falls back to purchase.b() when the commit has no transaction id.
        if (TextUtils.isEmpty(transactionId)) {
            transactionId = purchase.b();
        }
        i.putExtra("txn_id", transactionId);
        i.putExtra("item_name", commitResp.getItemName());
        i.putExtra("rebate_card_id", commitResp.getRebateCardId());
        i.putExtra("remaining_days", commitResp.getRemainingDays());
        i.putExtra("quantity", quantity);
        if (purchaseTask != null) {
            purchaseTask.g(ResultBuilder.success(null, AppUtils.fromBundle(i.getExtras())));
            if (gameId != null && zoneId != null) {
                return true;
            }
        }
        return false;
    }

    private b1.i_2<List<SkuDetails>> querySkuDetailsByType(String skuType, List<String> productIdList) {
        final j_2 skuTask = new j_2();
        com.android.billingclient.api.q_2 skuDetailsParams = com.android.billingclient.api.q_2.c()
                .b(productIdList)
                .c(skuType).a();

        // Do an asynchronous query for skuDetails
        boolean called = billingManager.querySkuDetailsAsync(skuDetailsParams, new com.android.billingclient.api.r_2() {
            @Override
            public void a(com.android.billingclient.api.i_2 billingResult, List<SkuDetails> skuDetailsLists) {
                int responseCode = billingResult.b();
                if (responseCode == 0) {
                    if (!skuTask.g(skuDetailsLists)) {
                        Logger.error("onSkuDetailsResponse: trySetResult failed upon OK resp");
                    }
                } else {
                    // A non-zero response resolves with null rather than an error.
                    // isProductAvailable reads null as not a subscription.
                    Log.e(TAG, responseCode + ": " + billingResult.a());
                    if (!skuTask.g(null)) {
                        Logger.error("onSkuDetailsResponse: trySetResult failed up resp: %d, %s", responseCode, billingResult.a());
                    }
                }
            }
        });

        // A query that could not be dispatched likewise resolves with null.
        if (!called) {
            if (!skuTask.a().y()) {
                skuTask.d(null);
            }
        }

        return skuTask.a();
    }

    /**
     * A missing task, or one whose a().y() is true, is replaced so that this setup result has a
     * task to land on.
     */
    private void setConnectionResult(boolean successful, Exception exception) {
        if (connectionTask == null || connectionTask.a().y()) {
            connectionTask = new j_2();
        }

        if (exception != null) {
            if (!connectionTask.f(exception)) {
                Logger.error("setConnectionResult: trySetError failed: %s", exception.getMessage());
            }
        } else {
            if (!connectionTask.g(successful)) {
                Logger.error("setConnectionResult: trySetResult failed: %b", successful);
            }
        }
    }

    /**
     * Returns true only when a purchase task exists and both ids are set. The "Wrong state."
     * warning does not stop the result from being passed to g().
     */
    public boolean reportPaymentResult(String message, PaymentError err) {
        if (purchaseTask != null) {
            if (purchaseTask.a().y()) {
                Log.w(TAG, "Wrong state.");
            }
            purchaseTask.g(ResultBuilder.error(null, err, message));
            if (gameId != null && zoneId != null) {
                return true;
            }
        }

        return false;
    }

    /*internal*/ b1.i_2<List<ConsumeResult>> connectAndCheck() {
        return connectAndCheckProduct(false);
    }

    /*internal*/ b1.i_2<List<ConsumeResult>> connectAndCheckProduct(final boolean checkProduct) {
        return ensureConnected()
                .C(new g_2<Boolean, b1.i_2<List<ConsumeResult>>>() {
                    @Override
                    public b1.i_2<List<ConsumeResult>> a(b1.i_2<Boolean> task) {
                        return billingManager.queryPurchasesAsync(checkProduct);
                    }
                });
    }

    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected, reconnecting");
    }

    /**
     * Code 0 settles the connection with true. Code 3 settles it with false and no exception. Any
     * other code settles it with an exception reading "code: message".
     */
    public void onBillingSetupFinished(final com.android.billingclient.api.i_2 billingResult) {
        int responseCode = billingResult.b();
        if (responseCode == 0) {
            Log.d(TAG, "onBillingSetupFinished successfully");
            setConnectionResult(true, null);
        } else if (responseCode == 3) {
            Log.d(TAG, billingResult.a());
            setConnectionResult(false, null);
        } else {
            Log.d(TAG, billingResult.a());
            setConnectionResult(false, new Exception(responseCode + ": " + billingResult.a()));
        }
    }

    /**
     * Only the first purchase whose first SKU matches pendingProductId is handled. The checks run
     * in order: subscription binding, pending result code, missing or failed commit, then state 2
     * as pending and 1 as success, and anything else as incorrect. With no match, a general error
     * with an empty message is reported.
     */
    public boolean handlePurchases(List<ConsumeResult> results) {
        for (ConsumeResult result : results) {
            Purchase purchase = result.purchase;
            CommitResp commitResp = result.commitResp;

            ArrayList<String> skus = purchase.j();
            boolean itemMatches = skus.get(0).equals(pendingProductId);
            boolean testProductMatches = "android.test.purchased".equals(skus.get(0))
                        && "9999".equals(pendingProductId);
            if (!itemMatches && !testProductMatches) {
                continue;
            }

            // Cleared on the first match, so later deliveries no longer match and startPurchase
            // accepts a new product.
            pendingProductId = null;
            if (commitResp != null && ResultCode.ERR_SUBS_BINDING.getCode() == commitResp.getResultCode()) {
                return reportPaymentResult(commitResp.getErrorMessage(), PaymentError.PAYMENT_ERROR_SUBSCRIPTION_BINDING);
            }
            if (commitResp != null && ResultCode.PENDING_TRANSACTION.getCode() == commitResp.getResultCode()) {
                return reportPaymentResult(commitResp.getErrorMessage(), PaymentError.PAYMENT_ERROR_PENDING_TRANSACTION);
            }
            if (commitResp == null || commitResp.hasError()) {
                // Failed to committed.
                return reportPaymentResult(commitResp != null ? commitResp.getErrorMessage() : "Failed to commit", PaymentError.PAYMENT_GENERAL_ERROR);
            }

            // check for pending transactions
            if (purchase.e() == 2) {
                return reportPaymentResult("Pending transaction", PaymentError.PAYMENT_ERROR_PENDING_TRANSACTION);
            } else if(purchase.e() == 1) {
                            return handlePurchaseSuccess(purchase, commitResp);
            }

            // Others are bad
            return reportPaymentResult("Purchase state is incorrect.", PaymentError.PAYMENT_GENERAL_ERROR);
        }

        // Nothing matched.
        return reportPaymentResult("", PaymentError.PAYMENT_GENERAL_ERROR);
    }

    /*internal*/ b1.i_2<Set<Purchase>> queryAllPurchases() {
        // Purchases are fetched only after ensureConnected, so a connection failure or timeout
        // surfaces here.
        return ensureConnected().C(task -> {
                    return billingManager.getPurchases();
                });
    }

    /*internal*/ b1.i_2<List<SkuDetails>> queryAllSkuDetails(final List<String> inappSkus, final List<String> subsSkus) {

        return ensureConnected().C(new g_2<Boolean, b1.i_2<List<SkuDetails>>>() {
            @Override
            public b1.i_2<List<SkuDetails>> a(b1.i_2<Boolean> task) {
                // Both queries run only after connecting. The lists are joined with in-app details
                // first.
                return b1.i_2.M(Arrays.asList(
                                querySkuDetailsByType("inapp", inappSkus),
                                querySkuDetailsByType("subs", subsSkus)))
                        .k(new g_2<List<List<SkuDetails>>, List<SkuDetails>>() {
                            @Override
                            public List<SkuDetails> a(b1.i_2<List<List<SkuDetails>>> task) {
                                // Returns null, not an empty list, when the combined task fails
                                // these checks.
                                if (task.z() || task.x() || task.v() == null) {
                                    return null;
                                }

                                List<List<SkuDetails>> skuDetailsLists = task.v();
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
        return context.getResources().getString(Strings.payment_channel_google_play);
    }

    @Override
    public int getIconResId() {
        return Drawables.icon_google_play;
    }

    @Override
    /*internal*/ void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (connectionTask != null) {
            connectionTask.e();
        }
        if (purchaseTask != null) {
            purchaseTask.e();
            // The purchase listener is unregistered only if a purchase was started and both ids
            // are set, matching the registration in startPurchase.
            if (gameId != null && zoneId != null) {
                billingManager.unregisterPurchaseListener(accountId, context.getPackageName(), gameId, zoneId);
            }
        }

        billingManager.getConnectionResult().n(billingListener);
    }

    @Override
    /*internal*/ b1.i_2 startPurchase(final Activity activity, final PaymentItem paymentItem, final String productId) {
        // Returns the existing purchase task unless its a().y() is true.
        if (purchaseTask != null && !purchaseTask.a().y()) {
            return purchaseTask.a();
        }

        purchaseTask = new j_2();
        // A non-empty pendingProductId means handlePurchases has not yet matched an earlier
        // product, so this purchase is rejected at once.
        if (!TextUtils.isEmpty(pendingProductId)) {
            purchaseTask.c(new Exception("Processing another product."));
            return purchaseTask.a();
        }

        // The listener is registered before pendingProductId is set and the flow starts, so the
        // delivered purchase can be matched.
        if (gameId != null && zoneId != null) {
            accountId = Session.getInstance().getOpenId();
            this.billingManager.registerPurchaseListener(accountId, this.context.getPackageName(), gameId, zoneId, GoogleBillingHelper.this);
        }

        pendingProductId = productId;
        return ensureConnected().E(
                new g_2<Boolean, b1.i_2<Boolean>>() {
                    @Override
                    public b1.i_2<Boolean> a(b1.i_2<Boolean> task) {
                        return launchBillingFlow(activity, productId, paymentItem);
                    }
                }, b1.i_2.k).o(new g_2<Boolean, b1.i_2>() {
            @Override
            public b1.i_2 a(b1.i_2<Boolean> task) {
                // On any failed or false launch, purchaseTask receives task.u() and the listener
                // registered above is removed.
                if (task.z() || task.x() || !task.v().booleanValue()) {
                    purchaseTask.f(task.u());
                    if (gameId != null && zoneId != null) {
                        billingManager.unregisterPurchaseListener(GoogleBillingHelper.this.accountId, context.getPackageName(), gameId, zoneId);
                    }
                }

                return purchaseTask.a();
            }
        }, b1.i_2.k);
    }
}
