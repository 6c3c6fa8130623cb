/*
 * Wraps one BillingClient as a process-wide singleton, keeps its latest setup result in
 * connectionState, and reconnects with a doubling backoff; checkFeatureSupported,
 * launchBillingFlow and the query, acknowledge and consume calls are refused while that stored
 * result is not OK. Purchases arrive through onPurchasesUpdated or queryAndProcessPurchases and
 * pass through processPurchaseList, which filters out cached and unrecorded pending purchases. It
 * then uses buildConsumeTask to check the session and the purchase's account identifiers before
 * committing each one to the server and handing it to PurchaseCommitter. The resulting
 * ConsumeResult lists go to the handlers in pendingHandlers on the UI thread, and failures from
 * the purchase flow go to them directly; a handler that returns true is dropped. Billing-library
 * callbacks are turned into bolts Tasks through TaskCompletionSource so the steps can be chained.
 */
package com.ixtefen.pay.android;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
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
import com.zalsabex.sdk.SdkSession;
import com.zalsabex.sdk.cache.PendingPurchaseCache;
import com.zalsabex.sdk.cache.PurchaseCache;
import com.zalsabex.sdk.helper.HashHelper;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.networking.service.PaymentEventApi;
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

/**
 *
 * Handles interactions with the BillingLibrary, making network calls, and storing data in memory or disk.
 *
 * It receives purchase updates from the Google Play Billing after payment is completed and notifies the registered handlers.
 * It exposes the connection status  as LiveData, the registered observers are notified with any connection state changes.
 *
 *
 */

public class GGBillingDataSource implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, Serializable {
    private static final String TAG = "Example Pay:" + GGBillingDataSource.class.getSimpleName();

    private final BillingClient billingClient;

    /**
     * Starts as null, so every gated call is refused until onBillingSetupFinished stores a result
     * whose b() equals OK; a disconnect replaces it again.
     */
    private final MutableLiveData<BillingResult> connectionState =
            new MutableLiveData<BillingResult>(null);


    /**
     * Fallback identity written by setUserInfo and read by buildConsumeTask only when a purchase's
     * account id or account info is an empty string.
     */
    private final UserInfoRecord userInfoRecord = new UserInfoRecord();

    // Retry forever, but have a maximum backoff time.
    private static final long RECONNECT_TIMER_MIN_TIME_MS = 1000L;    // Initial connection retry time (1 seconds)
    private static final long RECONNECT_TIMER_MAX_TIME_MS = 15 * 60 * 1000L;  // Max reconnect time (15 minutes)

    /**
     * Delay for the next reconnect attempt; each scheduleReconnect call doubles it up to the
     * maximum, and a successful setup resets it to the minimum.
     */
    private long retryDelay = RECONNECT_TIMER_MIN_TIME_MS;

    private final Application application;

    /**
     * Handlers keyed as appId#purchaseOrderId#serverId#roleId; an entry leaves the map when
     * unregistered, or when its handleConsumeResults or handleFailure returns true.
     */
    Map pendingHandlers = new HashMap();

    /**
     * Bound to the main looper, so every delayed reconnect attempt runs on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Private, so instances come only from getInstance.
     */
    private GGBillingDataSource(@NonNull Application application) {
        this.application = application;
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .b()
                .a();
        // startConnection may throw IllegalStateException; instead of failing construction, a
        // delayed retry is scheduled through the backoff.
        try {
            billingClient.startConnection(this);
        } catch (IllegalStateException e) {
            scheduleReconnect();
        }
    }

    /**
     * volatile so the double-checked locking in getInstance never publishes a partly constructed
     * object.
     */
    private static volatile GGBillingDataSource instance = null;


    /**
     * Resolves with whatever list the library delivers, or with null when queryPurchasesAsync
     * refused the call; callers skip null lists. The isCompleted check prevents a second
     * setResult, which bolts rejects with an exception.
     */
    private Task queryPurchasesByType(String type) {
        TaskCompletionSource source = new TaskCompletionSource();
        if (!queryPurchasesAsync(type, (iabResult, list) -> source.setResult(list))) {
            if (!source.getTask().isCompleted()) {
                source.setResult(null);
            }
        }
        return source.getTask();
    }

    /**
     * A null purchase resolves to false without any query; otherwise only the first entry of
     * purchase.j() is checked.
     */
    private Task checkSubscriptionPurchase(@Nullable Purchase purchase) {
        if (purchase == null) {
            return Task.forResult(false);
        }
        String sku = (String) purchase.j().get(0);
        return checkSubscriptionSku(sku);
    }

    private Task checkSubscriptionSku(String sku) {
        // These two SKUs never count as subscriptions and skip the library query entirely.
        if ("9999".equals(sku) || "android.test.purchased".equals(sku)) {
            return Task.forResult(false);
        }
        // Resolves true only when the SUBS detail query returns an entry whose d() equals sku; a
        // faulted, cancelled or null result, including a query refused by the connection gate,
        // gives false.
        return querySkuDetails(BillingClient.SkuType.SUBS, Collections.singletonList(sku))
                .continueWith(task -> {
                    if (task.isFaulted() || task.isCancelled() || task.getResult() == null) {
                        return false;
                    }

                    for (SkuDetails skuDetails : (List<SkuDetails>) task.getResult()) {
                        if (sku.equals(skuDetails.d())) {
                            return true;
                        }
                    }

                    return false;
                });
    }

    /**
     * The application argument matters only on the call that creates the instance; later calls
     * return the same object and ignore it.
     */
    public static GGBillingDataSource getInstance(Application application) {
        if (null == instance) {
            synchronized (GGBillingDataSource.class) {
                if (null == instance) {
                    instance = new GGBillingDataSource(application);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null rather than a BillingResult while the stored connection state is missing or not
     * OK, so callers must handle null.
     */
    public BillingResult checkFeatureSupported(String feature) {
        BillingResult connectionResult = connectionState.getValue();

        if (connectionResult != null && connectionResult.b() == BillingClient.BillingResponseCode.OK) {
            return billingClient.c(feature);
        }

        Log.e(TAG, "isFeatureSupported: billingSetupIncomplete");
        return null;
    }

    /**
     * Same gate as checkFeatureSupported: no flow is launched and null is returned while the
     * connection is not OK.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult connectionResult = connectionState.getValue();

        if (connectionResult != null && connectionResult.b() == BillingClient.BillingResponseCode.OK) {
            return billingClient.launchBillingFlow(activity, params);
        }

        Log.e(TAG, "launchBillingFlow: billingSetupIncomplete");
        return null;
    }

    /**
     * False both when the feature check is refused (null) and when it returns a non-OK result,
     * which is logged.
     */
    private boolean isSubscriptionSupported2() {
        BillingResult result = checkFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (result != null) {
            if (result.b() == BillingClient.BillingResponseCode.OK) {
                return true;
            }

            Log.w(TAG, "isSubscriptionSupported() error: " + result.a());

            return false;
        }

        return false;

    }

    /**
     * Query Google Play Billing for existing purchases of all supported types.
     */
    @SuppressWarnings("unused")
    public Task queryAllPurchaseTokens() {
        // Queries INAPP purchases, and SUBS purchases only when subscriptions are supported, then
        // merges them into one Set of Purchase objects. The HashSet drops entries that
        // Purchase.equals treats as equal, and null lists from refused queries are skipped. Unlike
        // queryAndProcessPurchases, nothing is processed.
        List<Task<?>> subTaskList = new ArrayList<>();
        subTaskList.add(queryPurchasesByType(BillingClient.SkuType.INAPP));
        if (this.isSubscriptionSupported2()) {
            subTaskList.add(queryPurchasesByType(BillingClient.SkuType.SUBS));
        }

        return Task.whenAll(subTaskList)
                .continueWith(task -> {
                    Set purchaseTokens = new HashSet();

                    for (Task taskItem : subTaskList) {
                        List<Purchase> purchasesResult = (List<Purchase>) taskItem.getResult();
                        if (purchasesResult != null) {
                            purchaseTokens.addAll(purchasesResult);
                        }
                    }
                    return purchaseTokens;
                });
    }

    /**
     * Query Google Play Billing for existing purchases and process them.
     */
    public Task queryAndProcessPurchases(boolean isManual) {
        Log.d(TAG, "queryPurchasesAsync called");
        // Same merge as queryAllPurchaseTokens; onSuccessTask then runs processPurchaseList only
        // when the merge step succeeded, and otherwise the returned task carries the fault.
        List<Task<?>> subTaskList = new ArrayList<>();
        subTaskList.add(queryPurchasesByType(BillingClient.SkuType.INAPP));

        // subTaskList will have 1 or 2 items
        if (this.isSubscriptionSupported2()) {
            subTaskList.add(queryPurchasesByType(BillingClient.SkuType.SUBS));
        }

        return Task.whenAll(subTaskList)
                .continueWith(task -> {
                    Set purchaseTokens = new HashSet();

                    for (Task taskItem : subTaskList) {
                        List<Purchase> purchasesResult = (List<Purchase>) taskItem.getResult();
                        if (purchasesResult != null) {
                            purchaseTokens.addAll(purchasesResult);
                        }
                    }
                    return purchaseTokens;
                })
                .onSuccessTask(task -> {
                    Set allPurchases = (Set) task.getResult();
                    // isManual is passed through; when true, skipped purchases appear as failed
                    // ConsumeResult entries instead of vanishing silently.
                    return processPurchaseListTask(GGBillingDataSource.this, allPurchases, isManual);
                });
    }


    /**
     * Static bridges let other package classes such as ConsumeDecider reach the private task
     * methods.
     */
    static Task acknowledgePurchaseTask(GGBillingDataSource billingDataSource, @NonNull Purchase purchase) {
        return billingDataSource.acknowledgePurchase(purchase);
    }

    static Task consumePurchaseTask(GGBillingDataSource billingDataSource, Purchase purchase) {
        return billingDataSource.consumePurchase(purchase);
    }

    static Task checkSubscriptionTask(GGBillingDataSource billingDataSource, Purchase previousPurchases) {
        return billingDataSource.checkSubscriptionPurchase(previousPurchases);
    }

    static Task processPurchaseListTask(GGBillingDataSource billingDataSource, Collection purchases, boolean isManual) {
        return billingDataSource.processPurchaseList(purchases, isManual);
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Final step for processing chains: a faulted or cancelled task, or a null result, reaches no
     * handler. Otherwise each registered handler gets the whole ConsumeResult list and is removed
     * if it returns true.
     */
    private Continuation buildResultDispatcher() {
        return new Continuation() {
            @Override
            public List then(Task task) {
                if (task.isFaulted() || task.isCancelled() || task.getResult() == null) {
                    return null;
                }

                List<ConsumeResult> consumeResultList = (List<ConsumeResult>) task.getResult();

                synchronized (this) {
                    Iterator iterator = pendingHandlers.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry item = (Map.Entry) iterator.next();
                        if (item != null && item.getKey() != null && item.getValue() != null) {
                            if (((NewGoogleIabPayRequestHandler) item.getValue()).handleConsumeResults(consumeResultList)) {
                                iterator.remove();
                            }
                        }
                    }
                }

                return null;
            }
        };
    }

    /**
     * Failure entries for rejected purchases are added synchronously during the loop, and commit
     * results are appended only after every commit chain finishes, so failures come first in the
     * returned list.
     */
    private Task processPurchaseList(Collection<Purchase> purchases, boolean isManual) {
        List<Task<?>> subTaskList = new ArrayList<>();

        Context appContext = application.getApplicationContext();

        // Synchronized because both buildConsumeTask and the later whenAll continuation add to
        // this same list.
        List<ConsumeResult> consumeResultList = Collections.synchronizedList(new ArrayList<>());
        for (Purchase purchase : purchases) {
            //check if it is a repeat transaction
            if (PurchaseCache.isCached(appContext, purchase)) {
                if (isManual) {
                    consumeResultList.add(ConsumeResult.failed(purchase, 1));
                }

                continue;
            }

            // a pending purchase is processed only when it has been recorded as pending before
            if (purchase.e() == Purchase.PurchaseState.PENDING) {
                // Looked up by purchase.g(); an unrecorded pending purchase is skipped and, in
                // manual mode, reported with code 2.
                if (PendingPurchaseCache.getInstance(appContext).contains(appContext, purchase.g()) == false) {
                    if (isManual) {
                        consumeResultList.add(ConsumeResult.failed(purchase, 2));
                    }

                    continue;
                }
            }


            Task currentTask = null;
            // A null task means buildConsumeTask rejected the purchase and, in manual mode, has
            // already recorded the failure.
            currentTask = buildConsumeTask(purchase, isManual, consumeResultList);
            if (currentTask != null) {
                subTaskList.add(currentTask);
            }
        }

        // With no accepted purchases, whenAll completes at once and the list holds only the
        // failure entries; otherwise each subtask's result is appended as a ConsumeResult.
        return Task.whenAll(subTaskList)
                .continueWith(task -> {
                    for (Task aSubTaskList : subTaskList) {
                        ConsumeResult result = (ConsumeResult) aSubTaskList.getResult();
                        consumeResultList.add(result);
                    }
                    return consumeResultList;
                });

    }

    /**
     * Rejects a purchase by returning null, recording a failure only when isManual is true: 3 no
     * session or open id, 4 null hashed uid, 5 no account identifiers, 6 null account id, 7 null
     * account info, 10 account id differs from the hashed uid, 8 no stored user info, 9 stored
     * open id differs from the session's. An accepted purchase gets a commit chain ending in
     * PurchaseCommitter.
     */
    private Task buildConsumeTask(Purchase purchase, boolean isManual, List<ConsumeResult> consumeResultList) {
        SdkSession session = SdkSession.getInstance();
        if (session == null || TextUtils.isEmpty(session.getOpenId())) {
            //User has not logged in
            if (isManual) {
                consumeResultList.add(ConsumeResult.failed(purchase, 3));
            }
            return null;
        }

        ArrayList productIds = purchase.j();
        //obfuscated profile id stores server, role
        int serverId = 0;
        int roleId = 0;

        // Only the first entry of purchase.j() decides whether the account checks are skipped.
        String productId = (String)productIds.get(0);
        Context appContext = application.getApplicationContext();

        //uid derived from the logged-in open id and the package name
        String currentUid = HashHelper.hash(session.getOpenId() + appContext.getPackageName());

        // For these two SKUs the commit uses serverId 0, roleId 0 and currentUid, or an empty
        // string if the hash is null.
        if ("android.test.purchased".equals(productId) || "9999".equals(productId)) {
            //test purchases are committed without account checks
        } else {
            AccountIdentifiers billingLibAccountId = purchase.a();

            if (currentUid == null) {
                //User has not logged in
                if (isManual) {
                    consumeResultList.add(ConsumeResult.failed(purchase, 4));
                }

                return null;
            }

            if (billingLibAccountId == null) {
                if (isManual) {
                    consumeResultList.add(ConsumeResult.failed(purchase, 5));
                }
                //Not having obfuscated account info is an invalid order
                return null;
            }

            String accountId = billingLibAccountId.a();
            String accountInfo = billingLibAccountId.b();

            //check for null here on uid/info
            //provide appropriate callback
            if (accountId == null) {
                if (isManual) {
                    consumeResultList.add(ConsumeResult.failed(purchase, 6));
                }
                //Missing account id is an invalid order
                return null;
            }
            if (accountInfo == null) {
                if (isManual) {
                    consumeResultList.add(ConsumeResult.failed(purchase, 7));
                }
                //Missing server id and role id is an invalid order
                return null;
            }
            Log.i(TAG, accountId + " " + accountInfo);

            // Non-empty account id and info take this path; if either is empty but not null,
            // server and role come from userInfoRecord instead.
            if (!TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(accountInfo)) {
                if (!currentUid.equals(accountId)) {
                    String out = "User accountId doesn't match with the purchased item. Skip ";
                    if (isManual) {
                        consumeResultList.add(ConsumeResult.failed(purchase, 10));
                    }

                    Logger.i(out + purchase.b());
                    return null;
                }
                // Limit 2 splits at the first '#': "12#34" gives serverId 12 and roleId 34, while
                // a value without '#' yields one element and leaves both at 0.
                String[] strArr = accountInfo.split("#", 2);
                if (strArr.length == 2) {
                    serverId = Integer.parseInt(strArr[0]);
                    roleId = Integer.parseInt(strArr[1]);
                }

            } else {
                UserInfoRecord.UserInfo userInfo = userInfoRecord.getUserInfo();
                if (userInfo == null) {
                    String out = "User info cannot be found. Skip ";
                    if (isManual) {
                        consumeResultList.add(ConsumeResult.failed(purchase, 8));
                    }

                    Logger.i(out + purchase.b());
                    return null;
                }

                String openId = userInfo.openId;
                String loggedInOpenId = session.getOpenId();
                if (!TextUtils.equals(loggedInOpenId, openId)) {
                    String out = "User openId doesn't match. Skip ";
                    if (isManual) {
                        consumeResultList.add(ConsumeResult.failed(purchase, 9));
                    }

                    Logger.i(out + purchase.b());
                    return null;
                }

                serverId = userInfo.serverId;
                roleId = userInfo.roleId;

            }
        }

        Task subTask = null;

        // commitPurchase turns a faulted or cancelled server call into a null result, so the
        // PurchaseCommitter step still runs and receives null.
        Task commitTask = commitPurchase(purchase, serverId, roleId, currentUid == null ? "" : currentUid);
        subTask = commitTask.continueWithTask(new PurchaseCommitter(GGBillingDataSource.this, purchase, appContext));
        return subTask;
    }

    /**
     * Query Google Play Billing for the SkuDetails of the given SKUs.
     */
    private Task querySkuDetails(@BillingClient.SkuType final String skuType, List<String> skuList) {
        // Resolves with the detail list when the callback result's b() is 0 and with null
        // otherwise; it also resolves with null when the connection gate refuses the query.
        TaskCompletionSource source = new TaskCompletionSource();
        if (!querySkuDetailsAsync(
                SkuDetailsParams.c()
                        .setSkusList(skuList)
                        .setType(skuType)
                        .a(),
                (iabResult, skuDetailsList) -> {
                    if (iabResult.b() == 0) {
                        source.setResult(skuDetailsList);
                    } else {
                        Log.e(TAG, iabResult.a());
                        source.setResult(null);
                    }
                })) {
            if (!source.getTask().isCompleted()) {
                source.setResult(null);
            }
        }


        return source.getTask();
    }

    public boolean queryPurchasesAsync(
            final String skuType,
            final PurchasesResponseListener listener) {
        BillingResult value = connectionState.getValue();
        if (value != null && value.b() == BillingClient.BillingResponseCode.OK) {
            billingClient.queryPurchasesAsync(skuType, listener);
            return true;
        } else {
            Log.e(TAG, "queryPurchasesAsync: billingSetupIncomplete");
            return false;
        }
    }

    public boolean querySkuDetailsAsync(
            SkuDetailsParams params,
            SkuDetailsResponseListener listener) {
        BillingResult value = connectionState.getValue();
        if (value != null && value.b() == BillingClient.BillingResponseCode.OK) {
            billingClient.querySkuDetailsAsync(params, listener);
            return true;
        } else {
            Log.e(TAG, "querySkuDetailsAsync: billingSetupIncomplete");
            return false;
        }
    }

    /**
     * Static bridge so the Runnable in scheduleReconnect can reschedule itself.
     */
    static void scheduleReconnectTask(GGBillingDataSource billingDataSource) {
        billingDataSource.scheduleReconnect();
    }

    // retries the connection with an exponential backoff
    private void scheduleReconnect() {

        // Each call posts one attempt and then doubles retryDelay, capped at 15 minutes.
        // Consecutive attempts wait 1000, 2000, 4000 … 512000 ms, and the eleventh waits 900000 ms
        // because 1024000 exceeds the cap.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    getBillingClient(GGBillingDataSource.this).startConnection(GGBillingDataSource.this);

                } catch (IllegalStateException e) {

                    // A repeated IllegalStateException schedules the next attempt with the already
                    // doubled delay.
                    scheduleReconnectTask(GGBillingDataSource.this);
                }

            }
        }, retryDelay);

        retryDelay = Math.min(retryDelay * 2, RECONNECT_TIMER_MAX_TIME_MS);
    }

    static BillingClient getBillingClient(GGBillingDataSource billingDataSource) {
        return billingDataSource.billingClient;
    }

    /**
     * Resolves true at once, with no library call, when purchase.k() is true. Otherwise it
     * resolves true only for a 0 callback code, and false for any other code or when the
     * connection gate refuses the call.
     */
    private Task acknowledgePurchase(@NonNull final Purchase purchase) {
        TaskCompletionSource source = new TaskCompletionSource();
        if (purchase.k()) {
            source.setResult(true);
            return source.getTask();
        }

        if (!acknowledgePurchaseAsync(AcknowledgePurchaseParams.b()
                        .setPurchaseToken(purchase.g())
                        .a(),
                billingResult -> {
                    if (billingResult.b() == 0) {
                        source.setResult(true);
                    } else {
                        Log.w(TAG, "Acknowledge response is: " + billingResult.a());
                        source.setResult(false);
                    }
                })) {
            if (!source.getTask().isCompleted()) {
                source.setResult(false);
            }

        }

        return source.getTask();
    }

    public boolean acknowledgePurchaseAsync(
            AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {

        BillingResult value = connectionState.getValue();
        if (value != null && value.b() == BillingClient.BillingResponseCode.OK) {
            billingClient.acknowledgePurchase(params, listener);
            return true;
        } else {
            Log.e(TAG, "acknowledgePurchase: billingSetupIncomplete");
            return false;
        }
    }

    private Task commitPurchase(@NonNull Purchase purchase, final int serverId, final int roleId, String uid) {

        Context appContext = application.getApplicationContext();
        return PaymentEventApi.commitPurchase(appContext, purchase, serverId, roleId, uid)
                .continueWith(task -> {
                    if (task.isFaulted() || task.isCancelled()) {
                        return null;
                    }
                    return task.getResult();
                });
    }

    /**
     * Helper method to allow purchase consumption
     *
     */
    private Task consumePurchase(@NonNull final Purchase purchase) {
        // Like acknowledgePurchase but without the early return: true for a 0 callback code, false
        // for any other code or a refused call; the token passed to the callback is ignored.
        TaskCompletionSource source = new TaskCompletionSource();
        if (!(consumePurchaseAsync(
                ConsumeParams.b()
                        .setPurchaseToken(purchase.g())
                        .a(),
                (billingResult, s) -> {
                    if (billingResult.b() == 0) {
                        source.setResult(true);
                    } else {
                        Log.w(TAG, "Consume response is: " + billingResult.a());
                        source.setResult(false);
                    }
                }))) {
            if (!source.getTask().isCompleted()) {
                source.setResult(false);
            }
        }

        return source.getTask();
    }

    public boolean consumePurchaseAsync(
            ConsumeParams params,
            ConsumeResponseListener listener) {

        BillingResult value = connectionState.getValue();
        if (value != null && value.b() == BillingClient.BillingResponseCode.OK) {
            billingClient.consumeAsync(params, listener);
            return true;
        } else {
            Log.e(TAG, "consumeAsync: billingSetupIncomplete");
            return false;
        }
    }

    public LiveData<BillingResult> getConnectionState() {
        return connectionState;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchaseList) {
        int responseCode = billingResult.b();
        Log.i(TAG, "Billing Result: " + responseCode);

        // A null purchase list with OK returns without notifying anyone. Purchases processed here
        // use non-manual mode, so rejected ones produce no failure entries.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK: {
                if (purchaseList == null) {
                    return;
                }

                // Copying into a Set drops duplicate Purchase objects before processing.
                Set<Purchase> purchaseSet = new HashSet<>(purchaseList);

                Task processTask = processPurchases(purchaseSet);
                // The dispatcher runs on the UI thread executor, so handlers receive results on
                // the main thread.
                processTask.continueWith(buildResultDispatcher(), Task.UI_THREAD_EXECUTOR);

                break;
            }
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                Log.d(TAG, billingResult.a());

                // An already owned item is recovered by re-querying every owned purchase instead
                // of using purchaseList.
                Task processTask = queryAndProcessPurchases(false);
                processTask.continueWith(buildResultDispatcher(), Task.UI_THREAD_EXECUTOR);
                break;
            }

            // Cancellation and every other code reach all handlers through notifyHandlers, and
            // handlers returning true are removed.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, billingResult.a());
                notifyHandlers("User cancelled payment", ErrorCode2.PAYMENT_USER_CANCELLED);
                break;
            default:
                Log.i(TAG, billingResult.a());
                notifyHandlers("Error Recd.", ErrorCode2.ERROR);

                break;
        }
    }

    private void notifyHandlers(String message, ErrorCode2 status) {
        synchronized (this) {
            Iterator iterator = pendingHandlers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry item = (Map.Entry) iterator.next();
                if (item != null && item.getKey() != null && item.getValue() != null) {
                    if (((NewGoogleIabPayRequestHandler)item.getValue()).handleFailure(message, status)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    private Task processPurchases(Collection<Purchase> purchaseList) {
        return processPurchaseList(purchaseList, false);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);

        // The result is stored before branching so the gate checks see it immediately; a non-OK
        // result both closes the gate and schedules a retry.
        connectionState.setValue(billingResult);

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready.
            retryDelay = RECONNECT_TIMER_MIN_TIME_MS;
        } else {
            scheduleReconnect();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected, retrying");
        // Replaces the stored result with one built with response code -1, so gated calls are
        // refused until setup succeeds again.
        connectionState.setValue(BillingResult.c()
                .setResponseCode(-1)
                .a());
        scheduleReconnect();
    }

    /**
     * Key example: appId "a", order "o1", serverId 3, roleId 7 gives "a#o1#3#7", and a null
     * Integer appears as "null". Registering the same key replaces the earlier handler.
     */
    public void registerHandler(String appId, String purchaseOrderId, Integer serverId, Integer roleId, NewGoogleIabPayRequestHandler handler) {
        synchronized (this) {
            String KeyId = appId + "#" + purchaseOrderId + "#" + serverId + "#" + roleId;
            this.pendingHandlers.remove(KeyId);
            this.pendingHandlers.put(KeyId, handler);
            Log.i(TAG, "Google Handler added: " + KeyId);
        }
    }

    /**
     * Must receive the same four values used at registration, since the key is rebuilt from them.
     */
    public void unregisterHandler(String appId, String purchaseOrderId, Integer serverId, Integer roleId) {
        synchronized (this) {
            String keyId = appId + "#" + purchaseOrderId + "#" + serverId + "#" + roleId;
            this.pendingHandlers.remove(keyId);
            Log.i(TAG, "Google Handler removed: " + keyId);
        }
    }

    /**
     * Read later by buildConsumeTask only when a purchase's account id or account info is an empty
     * string.
     */
    public void setUserInfo(String openId, int serverId, int roleId) {
        userInfoRecord.save(openId, serverId, roleId);
    }

}
