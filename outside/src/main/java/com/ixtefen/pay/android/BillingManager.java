package com.ixtefen.pay.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.A_2;
import androidx.lifecycle.q_2;
import androidx.lifecycle.x_2;

import b1.g_2;
import b1.i_2;
import b1.j_2;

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

import j$.util.DesugarCollections;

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
 * Single billing connection for the app. It is also the purchase and connection-state listener, so
 * every purchase update arrives in onPurchasesUpdated.
 */
public class BillingManager implements q_2, PurchasesUpdatedListener, BillingClientStateListener, Serializable {

    private static final String TAG = "Garena MSDK:" + BillingManager.class.getSimpleName();

    /**
     * Reconnect attempts are posted on the main looper.
     */
    private static final Handler handler;

    static {
        handler = new Handler(Looper.getMainLooper());
    }

    private final BillingClient billingClient;

    /**
     * Last setup or disconnect result, null until the first setup finishes. Every guarded call
     * below refuses to run unless this holds an OK result.
     */
    private final A_2<BillingResult> billingState = new A_2<BillingResult>(null);

    private final Application application;

    private final UserInfoRecord userInfoRecord = new UserInfoRecord();

    /**
     * Keys are "openId#region#serverId#platform" and values are GoogleBillingHelper instances. All
     * access is inside synchronized(this).
     */
    Map handlers = new HashMap();


    /**
     * Delay before the next reconnect attempt. It doubles per attempt, is capped at 15 minutes and
     * goes back to one second after a successful setup.
     */
    private long retryDelayMs = 1000;

    private static volatile BillingManager INSTANCE;

    private BillingManager(@NonNull Application application) {
        this.application = application;
        billingClient = BillingClient.newBuilder(this.application)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // A failing first connect falls back to the same backoff schedule used after later
        // disconnects.
        try {
            billingClient.startConnection(this);
        } catch (IllegalStateException e) {
            scheduleReconnect();
        }
    }

    /**
     * Double-checked locking on a volatile field. The application passed on later calls is ignored
     * once the instance exists.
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
     * Returns null, not a BillingResult, while setup has not succeeded, so callers must treat null
     * as unsupported.
     */
    public BillingResult isFeatureSupported(final String feature) {
        BillingResult state = billingState.f();
        if (state == null || state.getResponseCode() != BillingResponseCode.OK) {
            Log.e(TAG, "isFeatureSupported: billingSetupIncomplete");
            return null;
        }
        return billingClient.isFeatureSupported(feature);
    }

    /**
     * Null here means the flow was never started because setup is incomplete.
     */
    public BillingResult launchBillingFlow(final Activity activity, final BillingFlowParams params) {
        BillingResult state = billingState.f();
        if (state == null || state.getResponseCode() != BillingResponseCode.OK) {
            Log.e(TAG, "launchBillingFlow: billingSetupIncomplete");
            return null;
        }
        return billingClient.launchBillingFlow(activity, params);
    }

    /**
     * When the query cannot be started the listener never runs, so null is passed to the
     * completion instead. The merge steps treat a null list as empty.
     */
    private i_2 queryPurchasesTask(final String skuType) {
        final j_2 completion = new j_2();
        if (!queryPurchasesWithListener(skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List purchases) {
                completion.d(purchases);
            }
        }) && !completion.a().y()) {
            completion.d(null);
        }
        return completion.a();
    }

    /**
     * Subscriptions are queried only when the feature check returns OK. Both lists are merged into
     * one set.
     */
    public i_2 queryAllPurchases() {
        final ArrayList<i_2> tasks = new ArrayList<>();
        tasks.add(queryPurchasesTask("inapp"));
        if (isSubscriptionSupported2()) {
            tasks.add(queryPurchasesTask("subs"));
        }
        return i_2.L(tasks).k(new g_2() {
            public Set a(i_2 task) {
                Set ret = new HashSet();
                for (i_2 task0 : tasks) {
                    List list = (List) task0.v();
                    if (list != null) ret.addAll(list);
                }
                return ret;
            }
        });
    }

    /**
     * Same merge as queryAllPurchases, then every purchase goes through processPurchases. With
     * recordFailures false, skipped purchases leave no ConsumeResult.
     */
    public i_2 queryPurchasesAsync(final boolean recordFailures) {
        Log.d(TAG, "queryPurchasesAsync called");
        final ArrayList<i_2> tasks = new ArrayList<>();
        tasks.add(queryPurchasesTask("inapp"));
        if (isSubscriptionSupported2()) {
            tasks.add(queryPurchasesTask("subs"));
        }
        return i_2.L(tasks).k(new g_2() {
                    @Override
                    public Set a(i_2 task) {
                        Set ret = new HashSet();
                        for (i_2 task0 : tasks) {
                            List list = (List) task0.v();
                            if (list != null) ret.addAll(list);
                        }
                        return ret;
                    }
                })
                .C(new g_2() {

                    // Purchase details are logged only outside release mode.
                    private void logPurchases(Set set) {
                        if (set != null
                                && !SdkConfig.getInstance().isReleaseMode()) {
                            Logger.debug("query purchase result");
                            for (Purchase p : (Set<Purchase>) set) {
                                Logger.debug(p.toString());
                            }
                        }
                    }

                    @Override
                    public i_2 a(i_2 task) {
                        logPurchases((Set) task.v());
                        Set purchases = (Set) task.v();
                        return processPurchasesFor(
                                BillingManager.this, purchases, recordFailures);
                    }
                });
    }

    public boolean queryPurchasesWithListener(final String skuType,
                                              final PurchasesResponseListener listener) {
        BillingResult state = billingState.f();
        if (state == null || state.getResponseCode() != BillingResponseCode.OK) {
            Log.e(TAG, "queryPurchasesAsync: billingSetupIncomplete");
            return false;
        }
        billingClient.queryPurchasesAsync(skuType, listener);
        return true;
    }

    public boolean querySkuDetailsAsync(final SkuDetailsParams params,
                                        final SkuDetailsResponseListener listener) {
        BillingResult state = billingState.f();
        if (state == null || state.getResponseCode() != BillingResponseCode.OK) {
            Log.e(TAG, "querySkuDetailsAsync: billingSetupIncomplete");
            return false;
        }
        billingClient.querySkuDetailsAsync(params, listener);
        return true;
    }

    /**
     * A non-OK response yields null rather than an empty list, and checkSkuAvailable reads null as
     * not available.
     */
    private i_2 querySkuDetails(final String skuType, List skuList) {
        final j_2 completion = new j_2();
        if (!querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            completion.d(skuDetailsList);
                        } else {
                            Log.e(TAG, billingResult.getDebugMessage());
                            completion.d(null);
                        }
                    }
                }) && !completion.a().y()) {
            completion.d(null);
        }
        return completion.a();
    }

    public void registerHandler(
            String openId, String region, Integer serverId, Integer platform, GoogleBillingHelper handler) {
        synchronized (this) {
            // Example: openId "abc", region "SG", serverId 1 and platform 2 give "abc#SG#1#2". A
            // null Integer appears as "null". Registering the same key replaces the earlier
            // handler.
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

    /**
     * Fallback identity for purchases whose profile id is empty.
     */
    public void updateUserInfo(String openId, int serverId, int roleId) {
        userInfoRecord.setUserInfo(openId, serverId, roleId);
    }

    private i_2 validatePurchase(final Purchase purchase) {
        if (purchase == null) {
            return i_2.t(false);
        }
        // Only the first SKU of the purchase is checked.
        return checkSkuAvailable(purchase.getSkus().get(0));
    }

    /**
     * These two SKUs are never looked up and always count as unavailable, so they get consumed.
     * Only the subscription type is queried, so true means the SKU is listed as a subscription.
     * AcknowledgeOrConsume acknowledges those and consumes the rest.
     */
    private i_2 checkSkuAvailable(final String productId) {
        if ("9999".equals(productId) || "android.test.purchased".equals(productId)) {
            return i_2.t(false);
        }
        return querySkuDetails("subs", Collections.singletonList(productId))
                .k(new g_2() {
                    @Override
                    public Object a(i_2 task) {
                        if (task.z() || task.x() || task.v() == null) return false;
                        List<SkuDetails> skuDetails = (List<SkuDetails>) task.v();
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
     * Skips purchases already recorded, and pending purchases whose token is not in
     * PendingPayCache. PurchaseCommitter adds that token when the server answers with a pending
     * result. The list gets skip entries here and commit results later, hence the synchronized
     * wrapper.
     */
    private i_2 processPurchases(Collection purchases, final boolean recordFailures) {
        final ArrayList<i_2> tasks = new ArrayList<>();
        final Context context = application.getApplicationContext();
        final List results = DesugarCollections.synchronizedList(new ArrayList<ConsumeResult>());
        for (final Purchase purchase : (Collection<Purchase>) purchases) {
            // ensure we don't repeatedly process previous purchases
            if (PurchaseCommitCache.isRecorded(context, purchase)) {
                if (recordFailures) {
                    results.add(ConsumeResult.withErrorCode(purchase, 1));
                }
                continue;
            }
            // A pending purchase is committed again only after the server has already reported it
            // as pending.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING &&
                    !PendingPayCache.getInstance(context).contains(context, purchase.getPurchaseToken())) {
                if (recordFailures) {
                    results.add(ConsumeResult.withErrorCode(purchase, 2));
                }
                continue;
            }
            i_2 task2 = processPurchase(purchase, recordFailures, results);
            if (task2 != null) tasks.add(task2);
        }
        // Skip entries come first in the returned list, then one result per started commit, in
        // purchase order.
        return i_2.L(tasks).k(
                new g_2() {
                    public List a(i_2 task) {
                        for (i_2 t : tasks) {
                            ConsumeResult r = (ConsumeResult) t.v();
                            results.add(r);
                        }
                        return results;
                    }
                });
    }

    /**
     * Returns null when the purchase is skipped, so no task is added for it. Error entries are
     * added only when recordFailures is set.
     */
    private i_2 processPurchase(
            Purchase purchase, boolean recordFailures, final List results) {
        Session session = Session.getCurrentSession();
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
        // The two special SKUs bypass all identity checks and are committed with serverId and
        // roleId 0.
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
            // accountId is non-null here because of the check above. An empty but non-null account
            // or profile id falls through to the recorded user info below.
            if (!TextUtils.isEmpty(obsAccountId) && !TextUtils.isEmpty(obsProfileId)) {
                // check if the account matches
                if (!accountId.equals(obsAccountId)) {
                    if (recordFailures) {
                        results.add(ConsumeResult.withErrorCode(purchase, 10));
                    }
                    Logger.info("User accountId doesn't match with the purchased item. Skip " + purchase.b());
                    return null;
                }
                // parse server id and role id
                String[] profileIds = obsProfileId.split("#", 2);
                // Example: "12#345" gives serverId 12 and roleId 345. A profile id without "#"
                // leaves both at 0.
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
                    Logger.info("User info cannot be found. Skip " + purchase.b());
                    return null;
                }
                String openId = info.openId;
                if (!TextUtils.equals(session.getOpenId(), openId)) {
                    if (recordFailures) {
                        results.add(ConsumeResult.withErrorCode(purchase, 9));
                    }
                    Logger.info("User openId doesn't match. Skip " + purchase.b());
                    return null;
                }
                serverId = info.serverId;
                roleId = info.roleId;
            }

        }


        // accountId can be null here only for the two special SKUs, which then commit with an
        // empty string.
        i_2 task = commitPurchase(purchase, serverId, roleId, accountId == null ? "" : accountId)
                .n(new PurchaseCommitter(BillingManager.this, purchase, context));
        return task;
    }

    /**
     * Yields false both when consumption fails and when it could not be started.
     */
    private i_2 consumePurchase(final Purchase purchase) {
        final j_2 completion = new j_2();
        if (!consumePurchaseWithListener(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    completion.d(true);
                } else {
                    Log.w(TAG, "Consume response is: " + billingResult.getDebugMessage());
                    completion.d(false);
                }
            }
        }) && !completion.a().y()) {
            completion.d(false);
        }
        return completion.a();
    }

    public boolean consumePurchaseWithListener(final ConsumeParams consumeParams,
                                               final ConsumeResponseListener listener) {
        BillingResult state = billingState.f();
        if (state == null || state.getResponseCode() != BillingResponseCode.OK) {
            Log.e(TAG, "consumeAsync: billingSetupIncomplete");
            return false;
        }
        billingClient.consumeAsync(consumeParams, listener);
        return true;
    }

    private i_2 acknowledgePurchase(final Purchase purchase) {
        final j_2 completion = new j_2();
        // An already acknowledged purchase reports success without another call.
        if (purchase.isAcknowledged()) {
            completion.d(true);
            return completion.a();
        }
        if (!acknowledgePurchaseWithListener(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    completion.d(true);
                } else {
                    Log.w(TAG, "Acknowledge response is: " + billingResult.getDebugMessage());
                    completion.d(false);
                }
            }
        }) && !completion.a().y()) {
            completion.d(false);
        }
        return completion.a();
    }

    public boolean acknowledgePurchaseWithListener(final AcknowledgePurchaseParams acknowledgeParams,
                                                   final AcknowledgePurchaseResponseListener listener) {
        BillingResult state = billingState.f();
        if (state == null || state.getResponseCode() != BillingResponseCode.OK) {
            Log.e(TAG, "acknowledgePurchase: billingSetupIncomplete");
            return false;
        }
        billingClient.acknowledgePurchase(acknowledgeParams, listener);
        return true;
    }

    static i_2 acknowledgePurchaseTask(BillingManager billingManager, Purchase purchase) {
        return billingManager.acknowledgePurchase(purchase);
    }

    static i_2 consumePurchaseTask(BillingManager billingManager, Purchase purchase) {
        return billingManager.consumePurchase(purchase);
    }

    /**
     * For the two task outcomes tested below, null is passed on. PurchaseCommitter treats a null
     * response as neither normal nor pending.
     */
    private i_2 commitPurchase(Purchase purchase, int serverId, int roleId, String accountId) {
        return PaymentApiService
                .commit(application.getApplicationContext(), purchase, serverId, roleId, accountId)
                .k(new g_2() {
                    @Override
                    public Object a(i_2 task) {
                        if (task.z() || task.x()) return null;
                        return task.v();
                    }
                });
    }


    @Override
    public void onPurchasesUpdated(@NonNull final BillingResult billingResult,
                                   final List purchases) {
        int responseCode = billingResult.getResponseCode();
        Log.i(TAG, "Billing Result: " + responseCode);
        // OK with a null list returns without notifying any handler.
        if (responseCode == BillingResponseCode.OK) {
            if (purchases == null) {
                return;
            }
            handlePurchases(new HashSet(purchases))
                    .l(createHandlerRemover(), i_2.k);
        } else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.d(TAG, billingResult.getDebugMessage());
            // The already owned item is recovered by querying current purchases and processing
            // them, without failure entries.
            queryPurchasesAsync(false)
                    .l(createHandlerRemover(), i_2.k);
        } else if (responseCode == BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, billingResult.getDebugMessage());
            // Every non-success code is broadcast to all registered handlers.
            notifyHandlers("User cancelled payment", ErrorCode2.PAYMENT_USER_CANCELLED);
        } else {
            Log.i(TAG, billingResult.getDebugMessage());
            notifyHandlers("Error Recd: " + responseCode, ErrorCode2.ERROR);
        }

    }

    private i_2 handlePurchases(Collection purchases) {
        return processPurchases(purchases, false);
    }

    /**
     * Passes the processed result list to each handler. A handler that returns true is done and is
     * unregistered.
     */
    private g_2 createHandlerRemover() {
        return new g_2() {
            @Override
            public Object a(i_2 task) {
                if (task.z() || task.x() || task.v() == null) return null;
                List purchases = (List) task.v();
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
        // Stored before the check so the guards also treat a failed setup as not ready.
        billingState.m(billingResult);
        if (responseCode == BillingResponseCode.OK) {
            retryDelayMs = 1000;
        } else {
            scheduleReconnect();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected, retrying");
        // A non-OK code, so every guarded call fails until setup succeeds again.
        billingState.m(BillingResult.newBuilder()
                .setResponseCode(-1).build());
        scheduleReconnect();
    }


    /**
     * The posted delay is the current value, and doubling happens after posting. Starting from one
     * second the delays are 1, 2, 4, ... 512 seconds, then 900 seconds for every later attempt.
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

    public x_2 getBillingState() {
        return billingState;
    }

    /**
     * Also false when setup is incomplete, since isFeatureSupported then returns null.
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
     * Handlers whose reportPaymentResult returns true are removed.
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

    static i_2 processPurchasesFor(BillingManager billingManager,
                                   Collection purchases, boolean recordFailures) {
        return billingManager.processPurchases(purchases, recordFailures);
    }

    static void triggerReconnect(BillingManager billingManager) {
        billingManager.scheduleReconnect();
    }

    static BillingClient getBillingClient(BillingManager billingManager) {
        return billingManager.billingClient;
    }

    static i_2 validatePurchaseTask(BillingManager billingManager, Purchase purchase) {
        return billingManager.validatePurchase(purchase);
    }
}
