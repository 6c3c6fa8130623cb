/*
 * Drives Google Play purchases: it waits for the shared GGBillingDataSource connection, checks the
 * product, its currency and the user's eligibility, launches the billing flow, and later completes
 * the purchase task from consume results. Two TaskCompletionSource fields carry state between
 * calls. The connection-state observer completes connectionSource. purchaseSource stays open after
 * a successful launch until finishWithError or handleCommittedPurchase completes it, or
 * releaseResources cancels it. pendingProductId marks the product in flight and blocks a second
 * purchase. The query and purchase entry points each start with connectWithTimeout, and the
 * connection observer registered in the constructor is removed in releaseResources.
 */
package com.ixtefen.pay.android;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import core.Credentials;
import core.PaymentResults;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalsabex.sdk.ServerUrls;
import com.zalsabex.sdk.ZalsabexSdk;
import com.zalsabex.sdk.cache.PurchaseCache;
import com.zalsabex.sdk.helper.HashUtils;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.BaseResp;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.PaymentEligibility;
import com.zalsabex.sdk.networking.service.PaymentEventApi;
import com.ixtefen.pay.android.data.ConsumeResult;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.helper.PaymentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import errors.AuthException;
import resources.R;

/**
 * Handles payment requests through Google Play in-app billing.
 */
@SuppressWarnings({"SameParameterValue", "UnusedReturnValue"})
public class NewGoogleIabPayRequestHandler extends PaymentHandler implements LifecycleObserver {

    private static final long serialVersionUID = 6154860243536974973L;

    private static final String TAG = "google-iab";

    // Supplies the application context for GGBillingDataSource and the package name for handler
    // registration and account hashing; when it is a FragmentActivity, it also supplies the
    // lifecycle to observe.
    private final transient Context context;

    // Set only when the context is a FragmentActivity, and cleared in its own onDestroy callback.
    private transient LifecycleObserver lifecycleObserver;

    // Registered with observeForever, which has no owner to remove it automatically, so
    // releaseResources has to remove it.
    private final Observer<BillingResult> billingListener;

    private final GGBillingDataSource billingDataSource;

    // Completed by connectBillingService when the state is already OK, or by setConnectionResult
    // from the connection observer; while it is pending, concurrent callers share it.
    private transient TaskCompletionSource connectionSource;
    // Stays pending after a billing flow launches successfully; finishWithError or
    // handleCommittedPurchase completes it later, or releaseResources cancels it.
    private transient TaskCompletionSource purchaseSource;

    // Both keys must be non-null before pending purchases are reloaded and purchase handlers are
    // registered; they are also joined into the profile string passed to the billing flow.
    public final Integer keyPrimary;
    public final Integer keySecondary;

    // current account id
    public String accountId;
    // pending product id
    public String pendingProductId;

    // Without keys, no pending purchases are reloaded and no purchase handler is registered.
    NewGoogleIabPayRequestHandler(Context context) {
        this(context, null, null);
    }

    NewGoogleIabPayRequestHandler(Context context, Integer keyPrimary, Integer keySecondary) {
        this.context = context;
        this.keyPrimary = keyPrimary;
        this.keySecondary = keySecondary;

        // The data source comes from the application context, so it is not tied to the Activity
        // that created this handler.
        billingDataSource = GGBillingDataSource.getInstance((Application) context.getApplicationContext());
        billingListener = new Observer<BillingResult>() {
            @Override
            public void onChanged(BillingResult result) {
                // Null values are ignored rather than treated as a disconnect.
                if (result == null) {
                    return;
                }

                // -1: service disconnected
                if (result.b() == -1) {
                    // A -1 value only logs and does not complete connectionSource, so a waiting
                    // connection keeps waiting for the next state or for the 10-second timeout.
                    onBillingDisconnected();
                } else {
                    onBillingSetupFinished(result);
                }
            }
        };
        // observeForever delivers the current value at once if one has been set, so
        // onBillingSetupFinished can run before the constructor returns.
        billingDataSource.getConnectionState().observeForever(billingListener);
        observeActivityLifecycle(context);

        // reload pending purchase
        if (keyPrimary != null && keySecondary != null) {
            // The field holds the raw user id, not the hash built in launchBillingFlow.
            accountId = ZalsabexSdk.getInstance().getUserId();
            billingDataSource.reloadPendingPurchases(accountId, keyPrimary, keySecondary);
        }
    }

    private void observeActivityLifecycle(Context context) {
        // Plain Activities and application contexts are not observed; for them, nothing here calls
        // releaseResources automatically.
        if (!(context instanceof FragmentActivity)) {
            return;
        }
        final FragmentActivity activity = (FragmentActivity) context;

        lifecycleObserver = new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                Log.d(TAG, "Activity is destroyed, start to release resource.");
                // The observer removes itself before releasing, so the destroyed Activity's
                // lifecycle no longer refers to this handler.
                activity.getLifecycle().removeObserver(lifecycleObserver);
                lifecycleObserver = null;
                releaseResources();
            }
        };

        activity.getLifecycle().addObserver(lifecycleObserver);
    }

    /**
     * Create a task for connection state
     *
     * @return connection task
     */
    private Task connectBillingService() {
        Log.d(TAG, "connectToPlayBillingService");
        // Returning the pending task lets several callers wait on one connection attempt instead
        // of replacing its source.
        if (connectionSource != null && !connectionSource.getTask().isCompleted()) {
            return connectionSource.getTask();
        }

        connectionSource = new TaskCompletionSource();

        // The value from f() is checked once; when it is null or its b() is not 0, the source
        // stays pending until setConnectionResult completes it.
        BillingResult res = (BillingResult) billingDataSource.getConnectionState().f();
        if (res != null) {
            int responseCode = res.b();

            // 0: OK
            if (responseCode == 0) {
                connectionSource.setResult(true);
            }
        }
        return connectionSource.getTask();
    }

    // Races the connection task against a 10-second timeout task and produces a Boolean task that
    // succeeds with true only when the connection reported true.
    private Task connectWithTimeout() {
        final CancellationTokenSource cancellationSource = new CancellationTokenSource();
        final Task t = PaymentUtils.withTimeout(10L, TimeUnit.SECONDS, cancellationSource);
        // whenAny yields the first task to complete rather than its value, so the continuation
        // unwraps it; when no OK state arrives within 10 seconds, for example, the timeout task is
        // the one inspected.
        return Task.whenAny((List) Arrays.asList(t, connectBillingService()))
                .continueWith(new Continuation() {
                    @Override
                    public Boolean then(Task task) {
                        try {
                            // The token is cancelled whichever task won, so the timeout task's
                            // token is not left active after a connection result.
                            cancellationSource.cancel();
                            final Task connection = (Task) task.getResult();
                            if (connection.isFaulted()) {
                                Log.d(TAG, "Failed to build connection: " +
                                        connection.getError());
                                // The error is rethrown as it is, so downstream chains see the
                                // original exception, such as the one set by setConnectionResult.
                                throw connection.getError();
                            }
                            if (connection.isCancelled()) {
                                Log.d(TAG, "Cancelled");
                                throw new CancellationException();
                            }

                            Boolean isConnected = (Boolean) connection.getResult();
                            // A false connection, as set for code 3 in onBillingSetupFinished,
                            // becomes a fault here, so the onSuccessTask chains that follow skip
                            // their work.
                            if (!isConnected) {
                                throw new Exception("Disconnected");
                            }
                            return true;
                        } catch (Throwable throwable) {
                            throw rethrow(throwable);
                        }
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    Task connectAndQuery() {
        return connectAndQueryFlag(false);
    }

    // Runs queryAndProcessPurchases with the refresh flag only after a successful connection; a
    // connection fault becomes the returned task's fault.
    Task connectAndQueryFlag(final boolean refresh) {
        final Task connectionTask = connectWithTimeout();
        return connectionTask
                .onSuccessTask(new Continuation() {
                    @Override
                    public Task then(Task task) {
                        return billingDataSource.queryAndProcessPurchases(refresh);
                    }
                });
    }

    // Same connect-then-query chain as connectAndQueryFlag, but it collects all purchase tokens.
    Task startQuery() {
        final Task connectionTask = connectWithTimeout();
        return connectionTask
                .onSuccessTask(new Continuation() {
                    @Override
                    public Task then(Task task) {
                        return billingDataSource.queryAllPurchaseTokens();
                    }
                });
    }

    // Resolves a single SkuDetails for productId, first asking checkProductAvailable whether to
    // query it as a subscription.
    private Task querySkuDetailsById(final String productId) {
        final Task connectionTask = checkProductAvailable(productId);

        return connectionTask
                .onSuccessTask(new Continuation() {
                    @Override
                    public Task then(Task connection) {
                        final TaskCompletionSource s = new TaskCompletionSource();

                        // Get skuDetails to see if we require to purchase with SUBS or IN_APP.
                        String productType = "inapp";
                        // assume FALSE if error
                        if (!connection.isFaulted()
                                && !connection.isCancelled()
                                && ((Boolean) connection.getResult()).booleanValue()) {
                            // Only a true Boolean from checkProductAvailable switches the query to
                            // subs; false, including the false returned for test ids, keeps inapp.
                            productType = "subs";
                        }

                        final SkuDetailsParams params = SkuDetailsParams.c()
                                .b(Collections.singletonList(productId))
                                .c(productType).a();

                        boolean invoke = billingDataSource.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                                int responseCode = result.b();

                                Log.w(TAG, "querySkuDetailsAsync, responseCode = " + responseCode + ", skuDetailsList = " + skuDetailsList);
                                // 0: OK
                                if (responseCode == 0) {
                                    // Exactly one result is required; an empty list and a list
                                    // with more than one entry for the single id both fail with
                                    // IllegalArgumentException.
                                    if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                        s.setResult(skuDetailsList.get(0));
                                    } else {
                                        Log.e(TAG, result.a());
                                        s.setError(new IllegalArgumentException("SkuDetails is not found, with Id: " + productId));
                                    }
                                } else {
                                    s.setError(new IllegalStateException("query skuDetails by id failed1"));
                                }
                            }
                        });
                        // A false return means the query did not start, so the task is failed here
                        // rather than left pending.
                        if (!invoke) {
                            s.setError(new IllegalStateException("query skuDetails by id failed2"));
                        }
                        return s.getTask();
                    }
                });
    }

    // Only logs; connectionSource is left as it is.
    public void onBillingDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected, reconnecting");
    }

    // Maps a connection state onto connectionSource: 0 gives true, 3 gives false with no error,
    // and any other code gives an Exception carrying the text of a(), which connectWithTimeout
    // rethrows.
    public void onBillingSetupFinished(BillingResult result) {
        final int responseCode = result.b();
        // 0: OK, 3: billing unavailable
        if (responseCode == 0) {
            Log.d(TAG, "onBillingSetupFinished successfully");
            setConnectionResult(true, null);
        } else if (responseCode == 3) {
            Log.d(TAG, result.a());
            setConnectionResult(false, null);
        } else {
            Log.d(TAG, result.a());
            setConnectionResult(false, new Exception(result.a()));
        }
    }

    private void setConnectionResult(boolean result, Exception exception) {
        // A completed source is replaced first because a bolts TaskCompletionSource can be
        // completed only once, and setting it again would throw; a pending source is completed in
        // place, which wakes any chain waiting on it.
        if (connectionSource == null || connectionSource.getTask().isCompleted()) {
            connectionSource = new TaskCompletionSource();
        }
        if (exception != null) {
            connectionSource.setError(exception);
        } else {
            connectionSource.setResult(result);
        }
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getResources().getString(R.string.ggpay_channel_name_google);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ggpay_channel_google_check;
    }

    // Test ids answer false at once, a denomination of the current payment channel answers with
    // its SkuDetails, and any other id is looked up among subs SkuDetails.
    private Task checkProductAvailable(final String sku) {

        final GGPayment.PaymentChannel channel = getPaymentChannel();
        if (!"9999".equals(sku) && !"android.test.purchased".equals(sku)) {

            // A known denomination answers without querying SkuDetails.
            if (channel != null) {
                final GGPayment.Denomination den = channel.getDenomination(sku);
                if (den != null) {
                    return Task.forResult(den.getSkuDetails());
                }
            }

            return querySkuDetailsList("subs", Collections.singletonList(sku))
                    .continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            if (!task.isFaulted() && !task.isCancelled() && task.getResult() != null) {
                                for (SkuDetails skuDetails : (List<SkuDetails>) task.getResult()) {
                                    // The id counts as a subscription only if a returned
                                    // SkuDetails has d() equal to sku; a null or failed query
                                    // gives false.
                                    if (sku.equals(skuDetails.d())) {
                                        return true;
                                    }
                                }
                            }
                            return false;
                        }
                    });
        }

        return Task.forResult(false);
    }

    // Never faults: a non-zero result or a query that could not start yields a null result, so
    // callers must handle null.
    private Task querySkuDetailsList(final String skuType, final List<String> skuList) {
        final TaskCompletionSource source = new TaskCompletionSource();

        final SkuDetailsParams params = SkuDetailsParams.c()
                .b(skuList)
                .c(skuType).a();

        boolean invoke = billingDataSource.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                // 0: OK
                if (result.b() == 0) {
                    source.setResult(skuDetailsList);
                    return;
                }

                Log.e(TAG, result.a());
                source.setResult(null);

            }
        });

        // The isCompleted check skips a source the listener has already completed, because
        // setResult on a completed source throws.
        if (!invoke && !source.getTask().isCompleted()) {
            source.setResult(null);
        }

        return source.getTask();
    }

    /**
     * Launch billing flow for products. This function will first query product detail, and then launch billing flow with SKUDetails.
     *
     * @param activity used to launch.
     * @param productId product code.
     * @return if success or not.
     */
    private Task launchBillingFlow(final Activity activity, String productId, final PaymentRequest request) {
        // Looks up SkuDetails, checks the currency and the server's eligibility verdict, then
        // launches; a failed check faults the task, while a launch whose b() is not 0 yields false
        // instead of a fault.
        Log.d(TAG, "launchBillingFlow, productId = " + productId);
        // An empty or null productId fails at once, without any SkuDetails query.
        if (TextUtils.isEmpty(productId)) {
            final TaskCompletionSource task = new TaskCompletionSource();
            task.setError(new IllegalArgumentException("invalid productId"));
            return task.getTask();
        }

        // for test purpose
        if (productId.equals("9999")) {
            productId = "android.test.purchased";
        }
        final String sku = productId;
        final String refId = request.getOrder().getRefId();
        final Integer rebateId = request.getOrder().getRebateId();

        // An empty priceCode skips the currency check below.
        final String currencyCode = request.getItem().priceCode;

        return querySkuDetailsById(sku).onSuccessTask(new Continuation() {
            @Override
            public Task then(Task task) {
                try {
                    SkuDetails skuDetails = (SkuDetails) task.getResult();

                    if (!TextUtils.isEmpty(currencyCode)) {
                        // For example, a priceCode of "USD" against a c() value of "EUR" fails the
                        // purchase before any server call.
                        if (!TextUtils.equals(skuDetails.c(), currencyCode)) {
                            throw new IllegalArgumentException("Invalid purchase, detect incorrect currency ");
                        }
                    }

                    // Eligibility is checked only with valid credentials; a missing SDK instance
                    // or invalid credentials fall through to the GOP_ERROR_TOKEN failure below.
                    ZalsabexSdk sdk = ZalsabexSdk.getInstance();
                    if (sdk != null) {
                        Credentials credentials = sdk.getCredentials();
                        if (credentials != null && credentials.isValid()) {
                            return PaymentEventApi.fetchPaymentEligibility(credentials, refId, skuDetails, request, rebateId)
                                    .onSuccess(new Continuation() {
                                        @Override
                                        public Object then(Task task) {
                                            try {
                                                PaymentEligibility res = (PaymentEligibility) task.getResult();
                                                // An error from the eligibility call is mapped to a
                                                // payment status and thrown as AuthException.
                                                if (res.hasError()) {
                                                    ErrorCode2 status = BaseResp.toPaymentStatus(res.getErrorCode());
                                                    throw new AuthException(status);
                                                } else {
                                                    Logger.info("payment eligibility result {eligible: " + res.eligible + ", code:" + res.getCode() + ", reason:" + res.reason + "}");
                                                    if (!res.eligible) {
                                                        Logger.info("payment eligibility result {eligible: " + res.eligible + ", code:" + res.getCode() + ", reason:" + res.reason + "}");
                                                        // Before the failure, the reason and the
                                                        // local-currency limit are stored on the request; a
                                                        // "local_currency_ban" reason maps to
                                                        // GOP_RESTRICTED_CURRENCY and any other reason to
                                                        // GOP_TOPUP_EXCEEDED.
                                                        request.setReason(res.reason);
                                                        request.putExtra("local_currency_code", res.localCurrencyCode);
                                                        request.putExtra("total_limit_in_local_currency", "" + res.totalLimitInLocalCurrency);

                                                        if ("local_currency_ban".equals(res.reason)) {
                                                            throw new AuthException(ErrorCode2.GOP_RESTRICTED_CURRENCY);
                                                        } else {
                                                            throw new AuthException(ErrorCode2.GOP_TOPUP_EXCEEDED);
                                                        }
                                                    }
                                                    // Passing the SkuDetails on means the launch step
                                                    // uses the same object that passed the checks.
                                                    return skuDetails;
                                                }
                                            } catch (Throwable throwable) {
                                                throw rethrow(throwable);
                                            }
                                        }
                                    });
                        }
                    }
                    throw new AuthException(ErrorCode2.GOP_ERROR_TOKEN);
                } catch (Throwable throwable) {
                    // rethrow lets any Throwable, checked or not, leave the Continuation
                    // unchanged, and bolts records it as the task's fault.
                    throw rethrow(throwable);
                }
            }
        }).onSuccess(new Continuation() {
            @Override
            public Boolean then(Task task) {
                final SkuDetails skuDetails = (SkuDetails) task.getResult();

                final BillingFlowParams.Builder b = BillingFlowParams.a();
                b.e(skuDetails);

                // accountId = hash of zalsabex user + package name
                String key = ZalsabexSdk.getInstance().getUserId() + context.getPackageName();
                // This hash of the user id plus the package name is local and differs from the
                // accountId field, which keeps the raw user id.
                String accountId = HashUtils.hash(key);

                // save current data
                PurchaseCache.save(accountId, refId, skuDetails);

                // primer key
                String obfuscatedProfileId = keyPrimary + "#" + keySecondary;

                // For test purposes, show the account Id in Logs.
                if (ServerUrls.getEnvironment() == ServerUrls.Environment.TEST) {
                    // The unhashed key is logged only in the test environment.
                    Log.d(TAG, "Original key: " + key + ", Account ID: " + accountId);
                }
                // The three builder calls pass the hashed account id, the profile string joined as
                // keyPrimary#keySecondary (12 and 34 give "12#34", null keys give "null#null"),
                // and the order's old sku.
                b.c(accountId);

                b.d(obfuscatedProfileId);

                // add oldsku
                b.b(request.getOrder().getOldSku());

                // A true result only means the flow was launched; purchaseSource is completed
                // later, by handleConsumeResults or finishWithError.
                BillingResult res = billingDataSource.launchBillingFlow(activity, b.a());
                // 0: OK
                if (res != null && res.b() == 0) {
                    return true;
                } else {
                    if (res != null) {
                        Log.w(TAG, "onSkuDetailsResponse, res.getResponseCode() = " + res.b());
                    }

                    return false;
                }
            }
        });
    }

    @Override
    void releaseResources() {
        Log.d(TAG, "onDestroy");

        // trySetCancelled is used because either source may already be complete, in which case it
        // has no effect.
        if (connectionSource != null) {
            connectionSource.trySetCancelled();
        }

        if (purchaseSource != null) {
            purchaseSource.trySetCancelled();

            // The purchase handler is unregistered only when a purchase source exists, since
            // startPurchase is where it is registered.
            if (keyPrimary != null && keySecondary != null) {
                billingDataSource.unregisterPurchaseHandler(accountId, context.getPackageName(), keyPrimary, keySecondary);
            }
        }
        // Once the observer is removed, onBillingSetupFinished no longer completes
        // connectionSource.
        billingDataSource.getConnectionState().removeObserver(billingListener);
    }

    /**
     * Call to do purchase once.
     *
     * @param activity of this process.
     * @param request  item with user info and product info.
     * @return status of purchase request. Failed if already another process is running or failed to connect billing service.
     */
    @Override
    Task startPurchase(final Activity activity, final PaymentRequest request, final String productId) {
        // A purchase already in progress is joined, not restarted, and the second caller gets the
        // same task.
        if (purchaseSource != null && !purchaseSource.getTask().isCompleted()) {
            return purchaseSource.getTask();
        }

        purchaseSource = new TaskCompletionSource();

        // pendingProductId stays set until a matching consume result clears it, so a new source
        // created here is failed at once while another product is in flight.
        if (!TextUtils.isEmpty(pendingProductId)) {
            purchaseSource.setError(new Exception("Processing another product."));
        } else {
            // save profile
            if (keyPrimary != null && keySecondary != null) {
                // Registration happens before the flow launches and is undone below if the launch
                // fails.
                accountId = ZalsabexSdk.getInstance().getUserId();
                billingDataSource.registerPurchaseHandler(accountId, context.getPackageName(), keyPrimary, keySecondary, this);
            }
            pendingProductId = productId;
            final Task connection = connectWithTimeout();
            return connection
                    .onSuccessTask(new Continuation() {
                        @Override
                        public Task then(Task connection) {
                            return launchBillingFlow(activity, productId, request);
                        }
                    }, Task.UI_THREAD_EXECUTOR)
                    .continueWithTask(new Continuation() {
                        @Override
                        public Task then(Task task) {
                            // A launch that returned true leaves purchaseSource pending; false, a
                            // fault or a cancellation fails it with task.getError() and
                            // unregisters the handler. In each case the caller receives
                            // purchaseSource's task, not the launch task.
                            if (!task.isFaulted() &&
                                    !task.isCancelled() &&
                                    ((Boolean) task.getResult()).booleanValue()) {
                                // Success
                            } else {
                                purchaseSource.trySetError(task.getError());
                                if (keyPrimary != null && keySecondary != null) {
                                    billingDataSource.unregisterPurchaseHandler(accountId, context.getPackageName(), keyPrimary, keySecondary);
                                }
                            }
                            return purchaseSource.getTask();
                        }
                    }, Task.UI_THREAD_EXECUTOR);
        }

        return purchaseSource.getTask();
    }

    /**
     * Finish with error.
     *
     * @param message to show.
     */
    public boolean finishWithError(String message, ErrorCode2 code) {

        // The purchase task is completed with an error result value rather than faulted, so
        // waiters see a successful task whose PaymentResults reports the failure. The return value
        // is true only when a purchase source exists and both keys are set.
        if (purchaseSource != null) {
            // If the task is already complete, the warning is logged and trySetResult below has no
            // effect.
            if (purchaseSource.getTask().isCompleted()) {
                Log.w(TAG, "Wrong state.");
            }

            purchaseSource.trySetResult(PaymentResults.error(null, code, message));

            if (keyPrimary != null && keySecondary != null) {
                return true;
            }
        }
        return false;
    }

    // Packs commit data into Intent extras, used only as a Bundle builder for PaymentUtils.toMap,
    // then completes the purchase task with a success result; the return value follows the same
    // rule as finishWithError.
    private boolean handleCommittedPurchase(Purchase purchase, CommitResp commit) {
        Intent data = new Intent();
        data.putExtra("app_point_amount", commit.getAppPointAmount());
        String txn = commit.getTxnId();
        // An empty txn id from the server falls back to the Purchase's b() value.
        if (TextUtils.isEmpty(txn)) {
            txn = purchase.b();
        }
        data.putExtra("txn_id", txn);
        data.putExtra("item_name", commit.getItemName());
        data.putExtra("rebate_card_id", commit.getRebateCardId());
        data.putExtra("remaining_days", commit.getRemainingDays());
        data.putExtra("quantity", purchase.h());

        if (purchaseSource != null) {
            purchaseSource.trySetResult(PaymentResults.success(null, PaymentUtils.toMap(data.getExtras())));
            if (keyPrimary != null && keySecondary != null) {
                return true;
            }
        }
        return false;
    }


    // Handle purchase results
    public boolean handleConsumeResults(List<ConsumeResult> consumeResults) {

        // The first result whose first sku matches pendingProductId decides the outcome, and the
        // method returns as soon as it has handled it.
        for (ConsumeResult r : consumeResults) {
            final Purchase purchase = r.purchase;
            final CommitResp commitResp = r.commitResp;

            ArrayList<String> skuList = purchase.j();
            String onePendingPurchase = skuList.get(0);
            boolean isMatch = onePendingPurchase.equals(pendingProductId);
            // The test pair also matches: a pending "9999" against a purchase of
            // "android.test.purchased", the same substitution launchBillingFlow makes.
            boolean test = "android.test.purchased".equals(skuList.get(0)) && "9999".equals(pendingProductId);
            // When pending purchase is not same as current purchase, ignore and not clearing pendingProductId.
            if (test || isMatch) {
                // Clearing pendingProductId here is what allows the next startPurchase.
                pendingProductId = null;
                // Commit error.
                if (commitResp != null &&
                        ResultCode.ERR_SUBS_BINDING.getCode() == commitResp.getCode()) {
                    // The subscription-binding and pending codes are checked before hasError, so
                    // those codes get their specific error codes.
                    return finishWithError(commitResp.getMessage(), ErrorCode2.PAYMENT_ERROR_SUBSCRIPTION_BINDING);
                }
                // Commit pending.
                else if (commitResp != null &&
                        ResultCode.PENDING_TRANSACTION.getCode() == commitResp.getCode()) {
                    return finishWithError(commitResp.getMessage(), ErrorCode2.PAYMENT_ERROR_PENDING_TRANSACTION);
                }

                // committed
                else if (commitResp != null && !commitResp.hasError()) {
                    // 2: pending, 1: purchased
                    if (purchase.e() == 2) {
                        // Even a committed purchase is reported as a failure unless e() is 1; an
                        // e() of 2, for example, reports a pending transaction.
                        return finishWithError("Pending transaction", ErrorCode2.PAYMENT_ERROR_PENDING_TRANSACTION);
                    }
                    if (purchase.e() != 1) {
                        return finishWithError("Purchase state is incorrect.", ErrorCode2.PAYMENT_GENERAL_ERROR);
                    }
                    return handleCommittedPurchase(purchase, commitResp);
                }
                // error
                return finishWithError(commitResp != null ? commitResp.getMessage() : "Failed to commit",
                        ErrorCode2.PAYMENT_GENERAL_ERROR);
            }
        }

        // When nothing matches, including when the list is empty, the purchase task gets a general
        // error with an empty message and pendingProductId is left unchanged.
        return finishWithError("", ErrorCode2.PAYMENT_GENERAL_ERROR);
    }

    // Connects, then runs the inapp and subs lookups together and joins their lists, with inapp
    // entries first.
    Task querySkuDetailsBoth(final List<String> iapList, final List<String> subscribeList) {
        final Task connectionTask = connectWithTimeout();
        return connectionTask.onSuccessTask(new Continuation() {
            @Override
            public Task then(Task task) {
                return Task.whenAllResult(
                        (List) Arrays.asList(
                                querySkuDetailsList("inapp", iapList),
                                querySkuDetailsList("subs", subscribeList)
                        ))
                        .continueWith(new Continuation() {
                            @Override
                            public List then(Task task) {
                                // A failed or cancelled combined task, or a null list, yields a
                                // null result rather than a fault.
                                if (task.isFaulted() || task.isCancelled() || task.getResult() == null) {
                                    return null;
                                } else {
                                    List list = (List) task.getResult();
                                    List<SkuDetails> details = new ArrayList<>();
                                    for (List o : (List<List>) list) {
                                        details.addAll(o);
                                    }
                                    return details;
                                }
                            }
                        });
            }
        });
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so the compiler asks for no throws
        // clause; the unchecked cast does nothing at run time, and the original Throwable
        // propagates. No value is ever returned; the return type only lets callers write throw
        // rethrow(e).
        throw (T) thrown;
    }
}
