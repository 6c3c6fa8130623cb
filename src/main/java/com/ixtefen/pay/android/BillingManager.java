/*
 * A single shared instance owns one Play Billing client, keeps its latest connection result in
 * LiveData and reconnects with a growing delay whenever setup fails or the service disconnects.
 * Each client request except connecting first checks that stored result, and the callback-based
 * requests are wrapped in Bolts tasks that resolve with null or false when they cannot be sent.
 * Purchases come in from onPurchasesUpdated or queryPurchasesAsync and pass through filters for
 * committed purchases, unknown pending purchases, a missing session and identity mismatches. Those
 * that pass are committed to the payment server, and PurchaseCommitter then validates them,
 * consumes or acknowledges them, and caches them. The resulting ConsumeResult list is offered to
 * the registered GoogleBillingHelper handlers under the instance lock, and a handler that reports
 * it is done is removed.
 */
package com.ixtefen.pay.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.cache.PendingPayCache;
import com.zalsabex.sdk.cache.PurchaseCommitCache;
import com.zalsabex.sdk.helper.AccountIdHelper;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.networking.service.PaymentApiService;
import com.ixtefen.pay.android.data.ConsumeResult;
import com.ixtefen.pay.android.data.UserInfoRecord;


import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingManager implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, Serializable {

    private static final String TAG = "Garena MSDK:" + BillingManager.class.getSimpleName();

    private static final Handler handler;

    static {
        // Reconnect attempts are posted to the main thread through this one handler, which is
        // created once for the class.
        handler = new Handler(Looper.getMainLooper());
    }

    private final BillingClient billingClient;

    /**
     * Holds the last setup or disconnect result. It is null until the first onBillingSetupFinished
     * and has response code -1 after a disconnect, and every gated request treats anything other
     * than OK as setup not yet complete.
     */
    private final MutableLiveData<BillingResult> billingState = new MutableLiveData<BillingResult>(null);

    private final Application application;

    private final UserInfoRecord userInfoRecord = new UserInfoRecord();

    /**
     * Maps a key of the form "openId#region#serverId#platform" to a GoogleBillingHelper. In this
     * class it is read and changed only inside blocks synchronized on this instance.
     */
    Map handlers = new HashMap();


    /**
     * Sets the delay before the next reconnect. It doubles on each scheduling, up to 900000 ms,
     * and drops back to 1000 after a successful setup, so the delays run 1000, 2000, 4000 ms and
     * so on.
     */
    private long retryDelayMs = 1000;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile BillingManager INSTANCE;

    /**
     * Registers this object as the purchase listener, and enablePendingPurchases lets pending
     * purchases reach onPurchasesUpdated. startConnection can throw IllegalStateException, and in
     * that case a delayed retry is scheduled instead.
     */
    private BillingManager(@NonNull Application application) {
        this.application = application;
        billingClient = BillingClient.newBuilder(this.application)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        try {
            billingClient.startConnection(this);
        } catch (IllegalStateException e) {
            scheduleReconnect();
        }
    }

    /**
     * Only the first call uses the application argument. Later calls return the existing instance
     * whatever is passed.
     */
    public static BillingManager getInstance(final Application application) {
        if (INSTANCE == null) {
            synchronized (BillingManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingManager(application);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Returns null instead of a BillingResult while setup is incomplete, so callers must check for
     * null, as isSubscriptionSupported2 does.
     */
    public BillingResult isFeatureSupported(final String feature) {
        BillingResult state = billingState.getValue();
        if (state == null || state.getResponseCode() != BillingResponseCode.OK) {
            Log.e(TAG, "isFeatureSupported: billingSetupIncomplete");
            return null;
        }
        return billingClient.isFeatureSupported(feature);
    }

    /**
     * Returns null while setup is incomplete. The outcome of the purchase itself arrives later
     * through onPurchasesUpdated.
     */
    public BillingResult launchBillingFlow(final Activity activity, final BillingFlowParams params) {
        BillingResult state = billingState.getValue();
        if (state == null || state.getResponseCode() != BillingResponseCode.OK) {
            Log.e(TAG, "launchBillingFlow: billingSetupIncomplete");
            return null;
        }
        return billingClient.launchBillingFlow(activity, params);
    }

    /**
     * Resolves with whatever purchase list the client reports, whatever its response code. It
     * resolves with null when the request could not be sent. The isCompleted check keeps setResult
     * from being called on a source that is already completed, which Bolts rejects.
     */
    private Task queryPurchasesTask(final String skuType) {
        final TaskCompletionSource completion = new TaskCompletionSource();
        if (!queryPurchasesWithListener(skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List purchases) {
                completion.setResult(purchases);
            }
        }) && !completion.getTask().isCompleted()) {
            completion.setResult(null);
        }
        return completion.getTask();
    }

    /**
     * Merges in-app purchases, and subscriptions when supported, into one set. A null list from a
     * request that was not sent adds nothing, so an unready client gives an empty set rather than
     * a failure.
     */
    public Task queryAllPurchases() {
        final ArrayList<Task<?>> tasks = new ArrayList<>();
        tasks.add(queryPurchasesTask("inapp"));
        if (isSubscriptionSupported2()) {
            tasks.add(queryPurchasesTask("subs"));
        }
        return Task.whenAll(tasks).continueWith(new Continuation() {
            public Set then(Task task) {
                Set ret = new HashSet();
                for (Task task0 : tasks) {
                    List list = (List) task0.getResult();
                    if (list != null) ret.addAll(list);
                }
                return ret;
            }
        });
    }

    /**
     * Runs the same merge as queryAllPurchases and then commits the merged set through
     * processPurchases. onSuccessTask skips processing if the merge faulted, and a true
     * recordFailures puts each skipped purchase in the result list with an error code.
     */
    public Task queryPurchasesAsync(final boolean recordFailures) {
        Log.d(TAG, "queryPurchasesAsync called");
        final ArrayList<Task<?>> tasks = new ArrayList<>();
        tasks.add(queryPurchasesTask("inapp"));
        if (isSubscriptionSupported2()) {
            tasks.add(queryPurchasesTask("subs"));
        }
        return Task.whenAll(tasks).continueWith(new Continuation() {
                    @Override
                    public Set then(Task task) {
                        Set ret = new HashSet();
                        for (Task task0 : tasks) {
                            List list = (List) task0.getResult();
                            if (list != null) ret.addAll(list);
                        }
                        return ret;
                    }
                })
                .onSuccessTask(new Continuation() {

                    // Writes each purchase to the debug log, but only outside production mode.
                    private void logPurchases(Set set) {
                        if (set != null
                                && !SdkConfig.productionMode) {
                            Logger.debug("query purchase result");
                            for (Purchase p : (Set<Purchase>) set) {
                                Logger.debug(p.toString());
                            }
                        }
                    }

                    @Override
                    public Task then(Task task) {
                        logPurchases((Set) task.getResult());
                        Set purchases = (Set) task.getResult();
                        return processPurchasesFor(
                                BillingManager.this, purchases, recordFailures);
                    }
                });
    }

    /**
     * Returns false without ever calling the listener when setup is incomplete. A true result only
     * means the request was handed to the client.
     */
    public boolean queryPurchasesWithListener(final String skuType,
                                              final PurchasesResponseListener listener) {
        BillingResult state = billingState.getValue();
        if (state == null || state.getResponseCode() != BillingResponseCode.OK) {
            Log.e(TAG, "queryPurchasesAsync: billingSetupIncomplete");
            return false;
        }
        billingClient.queryPurchasesAsync(skuType, listener);
        return true;
    }

    public boolean querySkuDetailsAsync(final SkuDetailsParams params,
                                        final SkuDetailsResponseListener listener) {
        BillingResult state = billingState.getValue();
        if (state == null || state.getResponseCode() != BillingResponseCode.OK) {
            Log.e(TAG, "querySkuDetailsAsync: billingSetupIncomplete");
            return false;
        }
        billingClient.querySkuDetailsAsync(params, listener);
        return true;
    }

    /**
     * Resolves with the details list on OK. It resolves with null on any other response code or
     * when the request could not be sent.
     */
    private Task querySkuDetails(final String skuType, List skuList) {
        final TaskCompletionSource completion = new TaskCompletionSource();
        if (!querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            completion.setResult(skuDetailsList);
                        } else {
                            Log.e(TAG, billingResult.getDebugMessage());
                            completion.setResult(null);
                        }
                    }
                }) && !completion.getTask().isCompleted()) {
            completion.setResult(null);
        }
        return completion.getTask();
    }

    /**
     * A null argument appears as the text "null" inside the key. Registering again with the same
     * four values replaces the earlier handler.
     */
    public void registerHandler(
            String openId, String region, Integer serverId, Integer platform, GoogleBillingHelper handler) {
        synchronized (this) {
            String purchaseKey = openId + "#" + region + "#" + serverId + "#" + platform;
            handlers.remove(purchaseKey);
            handlers.put(purchaseKey, handler);
            Log.i(TAG, "Google Handler added: " + purchaseKey);
        }
    }

    public void unregisterHandler(String openId, String region, Integer serverId, Integer platform) {
        synchronized (this) {
            String purchaseKey = openId + "#" + region + "#" + serverId + "#" + platform;
            handlers.remove(purchaseKey);
            Log.i(TAG, "Google Handler removed: " + purchaseKey);
        }
    }

    public void updateUserInfo(String openId, int serverId, int roleId) {
        userInfoRecord.setUserInfo(openId, serverId, roleId);
    }

    /**
     * A null purchase yields false, and only the first SKU of the purchase is checked. A false
     * result later makes AcknowledgeOrConsume consume the purchase.
     */
    private Task validatePurchase(final Purchase purchase) {
        if (purchase == null) {
            return Task.forResult(false);
        }
        return checkSkuAvailable(purchase.getSkus().get(0));
    }

    /**
     * The two test product ids return false at once. Otherwise the id is looked up as a
     * subscription, and the result is true only when a returned detail has that exact SKU, so
     * products that are not found as subscriptions end up consumed.
     */
    private Task checkSkuAvailable(final String productId) {
        if ("9999".equals(productId) || "android.test.purchased".equals(productId)) {
            return Task.forResult(false);
        }
        return querySkuDetails("subs", Collections.singletonList(productId))
                .continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        if (task.isFaulted() || task.isCancelled() || task.getResult() == null) return false;
                        List<SkuDetails> skuDetails = (List<SkuDetails>) task.getResult();
                        for (final SkuDetails skuDetail : skuDetails) {
                            if (productId.equals(skuDetail.getSku())) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
    }

    /**
     * Skipped purchases are added to results directly, and once all commit tasks finish, each
     * task's ConsumeResult is appended. The list is synchronized because it is filled from several
     * tasks. For example, with three purchases, one of them already committed, and recordFailures
     * true, the list holds one code-1 entry plus two task results.
     */
    private Task processPurchases(Collection purchases, final boolean recordFailures) {
        final ArrayList<Task<?>> tasks = new ArrayList<>();
        final Context context = application.getApplicationContext();
        final List results = Collections.synchronizedList(new ArrayList<ConsumeResult>());
        for (final Purchase purchase : (Collection<Purchase>) purchases) {
            // ensure we don't repeatedly process previous purchases
            if (PurchaseCommitCache.isPurchaseCommitted(context, purchase)) {
                if (recordFailures) {
                    results.add(ConsumeResult.withErrorCode(purchase, 1));
                }
                continue;
            }
            // A pending purchase goes on only if PurchaseCommitter stored its token earlier, after
            // the server answered with a pending result. Any other pending purchase is skipped
            // with code 2.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING &&
                    !PendingPayCache.getInstance(context).contains(context, purchase.getPurchaseToken())) {
                if (recordFailures) {
                    results.add(ConsumeResult.withErrorCode(purchase, 2));
                }
                continue;
            }
            Task task2 = processPurchase(purchase, recordFailures, results);
            if (task2 != null) tasks.add(task2);
        }
        return Task.whenAll(tasks).continueWith(
                new Continuation() {
                    public List then(Task task) {
                        for (Task t : tasks) {
                            ConsumeResult r = (ConsumeResult) t.getResult();
                            results.add(r);
                        }
                        return results;
                    }
                });
    }

    /**
     * Returns null, meaning no task, for each rejected purchase, and records an error code only
     * when recordFailures is set: 3 for no session, 4 to 7 for missing ids, 10 for an account
     * mismatch, 8 or 9 for the user-info fallback.
     */
    private Task processPurchase(
            Purchase purchase, boolean recordFailures, final List results) {
        Session session = Session.getActiveSession();
        if (session == null || TextUtils.isEmpty(session.getOpenId())) {
            if (recordFailures) {
                results.add(ConsumeResult.withErrorCode(purchase, 3));
            }
            return null;
        }

        String obsAccountId;
        ArrayList<String> skus = purchase.getSkus();
        String sku = skus.get(0);
        String obsProfileId;
        int serverId = 0, roleId = 0;
        Context context = application.getApplicationContext();
        String accountId = AccountIdHelper.generate(session.getOpenId() + context.getPackageName());
        // The two test SKUs skip every identity check and are committed with server id 0 and role
        // id 0.
        if (!"android.test.purchased".equals(sku) && !"9999".equals(sku)) {
            AccountIdentifiers accountIds = purchase.getAccountIdentifiers();
            if (accountId == null) {
                if (recordFailures) {
                    results.add(ConsumeResult.withErrorCode(purchase, 4));
                }
                return null;
            }
            if (accountIds == null) {
                if (recordFailures) {
                    results.add(ConsumeResult.withErrorCode(purchase, 5));
                }
                return null;
            }
            obsAccountId = accountIds.getObfuscatedAccountId();
            obsProfileId = accountIds.getObfuscatedProfileId();
            if (obsAccountId == null) {
                if (recordFailures) {
                    results.add(ConsumeResult.withErrorCode(purchase, 6));
                }
                return null;
            }
            if (obsProfileId == null) {
                if (recordFailures) {
                    results.add(ConsumeResult.withErrorCode(purchase, 7));
                }
                return null;
            }
            Log.i(TAG, obsAccountId + " " + obsProfileId);
            // Identifiers that are non-null but empty fall through to the recorded-user fallback
            // below.
            if (!TextUtils.isEmpty(obsAccountId) && !TextUtils.isEmpty(obsProfileId)) {
                // check if the account matches
                if (!accountId.equals(obsAccountId)) {
                    if (recordFailures) {
                        results.add(ConsumeResult.withErrorCode(purchase, 10));
                    }
                    Logger.info("User accountId doesn't match with the purchased item. Skip " + purchase.getOrderId());
                    return null;
                }
                // parse server id and role id
                String[] profileIds = obsProfileId.split("#", 2);
                if (profileIds.length == 2) {
                    serverId = Integer.parseInt(profileIds[0]);
                    roleId = Integer.parseInt(profileIds[1]);
                }
            } else {
                // if the profile information is missing,
                // take the info from the recorded user if and only if it exists
                // and the open id matches
                UserInfoRecord.UserInfo info = userInfoRecord.getUserInfo();
                if (info == null) {
                    if (recordFailures) {
                        results.add(ConsumeResult.withErrorCode(purchase, 8));
                    }
                    Logger.info("User info cannot be found. Skip " + purchase.getOrderId());
                    return null;
                }
                String openId = info.openId;
                if (!TextUtils.equals(session.getOpenId(), openId)) {
                    if (recordFailures) {
                        results.add(ConsumeResult.withErrorCode(purchase, 9));
                    }
                    Logger.info("User openId doesn't match. Skip " + purchase.getOrderId());
                    return null;
                }
                serverId = info.serverId;
                roleId = info.roleId;
            }

        }


        // accountId can be null here only for the test SKUs, and it is then sent as an empty
        // string. PurchaseCommitter receives the server response, or null if the commit failed.
        Task task = commitPurchase(purchase, serverId, roleId, accountId == null ? "" : accountId)
                .continueWithTask(new PurchaseCommitter(BillingManager.this, purchase, context));
        return task;
    }

    /**
     * Resolves true only on an OK consume response. It resolves false on any other code or when
     * the request could not be sent.
     */
    private Task consumePurchase(final Purchase purchase) {
        final TaskCompletionSource completion = new TaskCompletionSource();
        if (!consumePurchaseWithListener(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    completion.setResult(true);
                } else {
                    Log.w(TAG, "Consume response is: " + billingResult.getDebugMessage());
                    completion.setResult(false);
                }
            }
        }) && !completion.getTask().isCompleted()) {
            completion.setResult(false);
        }
        return completion.getTask();
    }

    public boolean consumePurchaseWithListener(final ConsumeParams consumeParams,
                                               final ConsumeResponseListener listener) {
        BillingResult state = billingState.getValue();
        if (state == null || state.getResponseCode() != BillingResponseCode.OK) {
            Log.e(TAG, "consumeAsync: billingSetupIncomplete");
            return false;
        }
        billingClient.consumeAsync(consumeParams, listener);
        return true;
    }

    /**
     * A purchase that is already acknowledged resolves true at once, without contacting the
     * client.
     */
    private Task acknowledgePurchase(final Purchase purchase) {
        final TaskCompletionSource completion = new TaskCompletionSource();
        if (purchase.isAcknowledged()) {
            completion.setResult(true);
            return completion.getTask();
        }
        if (!acknowledgePurchaseWithListener(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    completion.setResult(true);
                } else {
                    Log.w(TAG, "Acknowledge response is: " + billingResult.getDebugMessage());
                    completion.setResult(false);
                }
            }
        }) && !completion.getTask().isCompleted()) {
            completion.setResult(false);
        }
        return completion.getTask();
    }

    public boolean acknowledgePurchaseWithListener(final AcknowledgePurchaseParams acknowledgeParams,
                                                   final AcknowledgePurchaseResponseListener listener) {
        BillingResult state = billingState.getValue();
        if (state == null || state.getResponseCode() != BillingResponseCode.OK) {
            Log.e(TAG, "acknowledgePurchase: billingSetupIncomplete");
            return false;
        }
        billingClient.acknowledgePurchase(acknowledgeParams, listener);
        return true;
    }

    /**
     * This and the other static helpers below give package classes such as AcknowledgeOrConsume
     * and PurchaseCommitter access to private members.
     */
    static Task acknowledgePurchaseTask(BillingManager billingManager, Purchase purchase) {
        return billingManager.acknowledgePurchase(purchase);
    }

    static Task consumePurchaseTask(BillingManager billingManager, Purchase purchase) {
        return billingManager.consumePurchase(purchase);
    }

    /**
     * A faulted or cancelled server call becomes a null result, so PurchaseCommitter sees a
     * missing response instead of a task error.
     */
    private Task commitPurchase(Purchase purchase, int serverId, int roleId, String accountId) {
        return PaymentApiService
                .commitPurchase(application.getApplicationContext(), purchase, serverId, roleId, accountId)
                .continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        if (task.isFaulted() || task.isCancelled()) return null;
                        return task.getResult();
                    }
                });
    }


    /**
     * On OK, the delivered purchases are processed without error entries. On ITEM_ALREADY_OWNED,
     * the owned purchases are queried and processed. In both cases the results go to the handlers
     * on the UI thread. A cancel or any other code only sends an error message to the handlers.
     */
    @Override
    public void onPurchasesUpdated(@NonNull final BillingResult billingResult,
                                   final List purchases) {
        int responseCode = billingResult.getResponseCode();
        Log.i(TAG, "Billing Result: " + responseCode);
        if (responseCode == BillingResponseCode.OK) {
            if (purchases == null) {
                return;
            }
            // Copying into a HashSet drops duplicate purchases before processing.
            handlePurchases(new HashSet(purchases))
                    .continueWith(createHandlerRemover(), Task.UI_THREAD_EXECUTOR);
        } else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.d(TAG, billingResult.getDebugMessage());
            queryPurchasesAsync(false)
                    .continueWith(createHandlerRemover(), Task.UI_THREAD_EXECUTOR);
        } else if (responseCode == BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, billingResult.getDebugMessage());
            notifyHandlers("User cancelled payment", ErrorCode2.PAYMENT_USER_CANCELLED);
        } else {
            Log.i(TAG, billingResult.getDebugMessage());
            notifyHandlers("Error Recd: " + responseCode, ErrorCode2.ERROR);
        }

    }

    private Task handlePurchases(Collection purchases) {
        return processPurchases(purchases, false);
    }

    /**
     * Offers the result list to each registered handler, and a handler that returns true is
     * removed. A faulted task, a cancelled task or a null result leaves all handlers in place.
     */
    private Continuation createHandlerRemover() {
        return new Continuation() {
            @Override
            public Object then(Task task) {
                if (task.isFaulted() || task.isCancelled() || task.getResult() == null) return null;
                List purchases = (List) task.getResult();
                synchronized (BillingManager.this) {
                    Iterator iter = handlers.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry handlerEntry = (Map.Entry) iter.next();
                        if (handlerEntry != null
                                && handlerEntry.getKey() != null
                                && handlerEntry.getValue() != null
                                && ((GoogleBillingHelper) handlerEntry.getValue())
                                .handlePurchases(purchases)) {
                            iter.remove();
                        }
                    }
                }
                return null;
            }
        };
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String msg = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + msg);
        // Storing the result opens or keeps closed the gate that every request method checks.
        billingState.setValue(billingResult);
        if (responseCode == BillingResponseCode.OK) {
            retryDelayMs = 1000;
        } else {
            scheduleReconnect();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected, retrying");
        // Code -1 makes every gated request fail fast until a later setup succeeds.
        billingState.setValue(BillingResult.newBuilder()
                .setResponseCode(-1).build());
        scheduleReconnect();
    }


    /**
     * The current delay is used for this attempt and doubled only afterwards. A retry after
     * IllegalStateException therefore waits the doubled delay, for example 1000 ms first and then
     * 2000 ms.
     */
    private void scheduleReconnect() {
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    billingClient.startConnection(BillingManager.this);
                } catch (IllegalStateException e) {
                    scheduleReconnect();
                }
            }
        }, retryDelayMs);
        retryDelayMs = Math.min(retryDelayMs * 2, 900000L /*15 min*/);
    }

    /**
     * Exposes the mutable state only as read-only LiveData.
     */
    public LiveData getBillingState() {
        return billingState;
    }

    /**
     * Returns false both while setup is incomplete and when the feature check does not answer OK.
     */
    private boolean isSubscriptionSupported2() {
        BillingResult billingResult = isFeatureSupported(
                "subscriptions");
        if (billingResult != null) {
            if (billingResult.getResponseCode()
                    != BillingResponseCode.OK) {
                Log.w(TAG, "isSubscriptionSupported() error: " + billingResult.getDebugMessage());
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Each handler whose reportPaymentResult returns true is removed, so it is not told about
     * later results.
     */
    private void notifyHandlers(final String message, final ErrorCode2 error) {
        synchronized (this) {
            Iterator iter = handlers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry handlerEntry = (Map.Entry) iter.next();
                if (handlerEntry != null
                        && handlerEntry.getKey() != null
                        && handlerEntry.getValue() != null
                        && ((GoogleBillingHelper) handlerEntry.getValue())
                        .reportPaymentResult(message, error)) {
                    iter.remove();
                }
            }
        }
    }

    static String getTag() {
        return TAG;
    }

    static Task processPurchasesFor(BillingManager billingManager,
                                   Collection purchases, boolean recordFailures) {
        return billingManager.processPurchases(purchases, recordFailures);
    }

    static void triggerReconnect(BillingManager billingManager) {
        billingManager.scheduleReconnect();
    }

    static BillingClient getBillingClient(BillingManager billingManager) {
        return billingManager.billingClient;
    }

    static Task validatePurchaseTask(BillingManager billingManager, Purchase purchase) {
        return billingManager.validatePurchase(purchase);
    }
}
