/*
 * Remembers the purchase tokens of Play Billing purchases already committed, as a JSON array in
 * SharedPreferences mirrored by an in-memory set, and also stores per-account transaction info as
 * JSON. The token set lives for SdkConfig.sessionTimeoutMillis() from the time stored as
 * TIME_CREATED. recordPurchase wipes an expired set and restarts the clock before adding a token,
 * while isPurchaseCommitted wipes an expired set and answers false. All state sits on one
 * singleton, whose context is used only when it is first created.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.networking.NetworkRequest;
import com.ixtefen.pay.android.data.UserTransactionInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class PurchaseCommitCache {

    private static volatile PurchaseCommitCache instance;
    private final SharedPreferences prefs;
    /**
     * In-memory copy of COMMIT_CACHE; it is null after a wipe and refilled from preferences by
     * getCommitCache.
     */
    private Set commitCache;
    /**
     * Start of the current cache lifetime in ms; 0 means unset and makes the cache count as
     * expired.
     */
    private long timeCreated;

    private PurchaseCommitCache(Context context) {
        prefs = context.getSharedPreferences("com.ixtefen.android.msdk.PayCachePreference", Context.MODE_PRIVATE);
        timeCreated = prefs.getLong("TIME_CREATED", 0);
    }

    public static void recordPurchase(Context context, Purchase purchase) {
        if (purchase == null) {
            return;
        }
        // exclude special SKU purchases
        ArrayList<String> skus = purchase.getSkus();
        // Only the first SKU is checked: a purchase with no SKUs, or whose first SKU is "9999" or
        // "android.test.purchased", is never recorded.
        if (skus.isEmpty() || "9999".equals(skus.get(0)) || "android.test.purchased".equals(skus.get(0))) {
            return;
        }
        // With TIME_CREATED at 0, the first record always finds the cache expired, clears it and
        // stamps the current time, starting a fresh lifetime.
        if (clearIfExpired(context)) {
            resetTimeCreated(context);
        }
        // The purchase token is the stored identity, so recording the same token twice keeps a
        // single entry.
        String orderId = purchase.getPurchaseToken();
        Set<String> commitCache = getCommitCache(context);
        if (!commitCache.contains(orderId)) {
            commitCache.add(orderId);
            saveCommitCache(context, commitCache);
        }
    }

    private static boolean clearIfExpired(Context context) {
        if (isCacheExpired(context)) {
            // Both the in-memory fields and the stored values are reset, so getCommitCache and
            // getTimeCreated cannot fall back to the old data.
            getInstance(context).timeCreated = 0;
            getInstance(context).commitCache = null;

            SharedPreferences.Editor editor = getInstance(context).prefs.edit();
            editor.putString("COMMIT_CACHE", "[]");
            editor.putLong("TIME_CREATED", 0);
            editor.apply();
            return true;
        }
        return false;
    }

    private static Set getCommitCache(Context context) {
        // An empty in-memory set is treated like a missing one and is reread from preferences on
        // each call.
        if (getInstance(context).commitCache != null && !getInstance(context).commitCache.isEmpty()) {
            return getInstance(context).commitCache;
        }
        String jsonString = getInstance(context).prefs.getString("COMMIT_CACHE", "[]");
        JSONArray jsonObject = null;
        try {
            jsonObject = new JSONArray(jsonString);
        } catch (JSONException e) {
            Logger.logException(e);
        }
        Set<String> commitCache = new HashSet<>();
        if (jsonObject != null) {
            for (int i = 0; i < jsonObject.length(); i++) {
                commitCache.add(jsonObject.optString(i));
            }
        }
        getInstance(context).commitCache = commitCache;
        return getInstance(context).commitCache;
    }

    public static PurchaseCommitCache getDefault() {
        return getInstance(SdkFacade.getAppContext());
    }

    public static PurchaseCommitCache getInstance(Context context) {
        if (instance == null) {
            synchronized (PurchaseCommitCache.class) {
                if (instance == null) {
                    instance = new PurchaseCommitCache(context);
                }
            }
        }
        return instance;
    }

    /**
     * Reads the JSON stored under TRANSACTION_INFO_ plus userId and pmcUserId. The stored entry is
     * returned only when its accountId equals userId and isValid() holds; otherwise, or on a parse
     * failure, a new UserTransactionInfo is returned.
     */
    public static UserTransactionInfo getTransactionInfo(String userId, String pmcUserId) {
        String currentTransactionId = "TRANSACTION_INFO_" + userId + "_" + pmcUserId;
        String transactionObjString = getDefault().prefs.getString(currentTransactionId, "{}");
        try {
            UserTransactionInfo info = NetworkRequest.gson.fromJson(transactionObjString, UserTransactionInfo.class);
            if (TextUtils.equals(userId, info.accountId) && info.isValid()) {
                return info;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return new UserTransactionInfo();
    }

    public static boolean isPurchaseCommitted(Context context, Purchase purchase) {
        if (purchase == null) {
            return false;
        }
        // A wipe here does not stamp a new time, so until recordPurchase runs, each call keeps
        // finding the cache expired and returns false.
        if (clearIfExpired(context)) {
            return false; // no match if cache is expired
        }
        String orderId = purchase.getPurchaseToken();
        Set<String> commitCache = getCommitCache(context);
        return commitCache.contains(orderId);
    }

    private static boolean isCacheExpired(Context context) {
        // Example: with a timeout of 1,800,000 ms, a cache created 1,900,000 ms ago is expired.
        // With TIME_CREATED at 0, the elapsed time is the whole epoch offset, so the cache always
        // is.
        long timeElapsed = System.currentTimeMillis() - getTimeCreated(context);
        // time elapsed > session timeout
        return timeElapsed > SdkConfig.sessionTimeoutMillis();
    }

    /**
     * Rewrites the whole array from the set and adopts the set as the in-memory copy; apply()
     * persists asynchronously.
     */
    private static void saveCommitCache(Context context, Set commitCache) {
        SharedPreferences.Editor editor = getInstance(context).prefs.edit();

        JSONArray jsonArray = new JSONArray();
        Iterator<String> iterator = commitCache.iterator();
        String transaction = null;
        while (iterator.hasNext()) {
            transaction = iterator.next();
            jsonArray.put(transaction);
        }

        editor.putString("COMMIT_CACHE", jsonArray.toString());
        editor.apply();
        getInstance(context).commitCache = commitCache;
    }

    public static void saveTransactionInfo(String accountId, String pmcUserId, SkuDetails skuDetails) {
        // The value named skuId holds the price currency code, and the price is kept in micros.
        String skuId = skuDetails.getPriceCurrencyCode();
        long priceInMicros = skuDetails.getPriceAmountMicros();
        // The key's last part comes from skuDetails.getSku(). getTransactionInfo builds it from
        // pmcUserId, so a lookup finds this entry only when those two match.
        String currentTransactionId = "TRANSACTION_INFO_" + accountId + "_" + skuDetails.getSku();

        String transactionStr = new UserTransactionInfo(accountId, pmcUserId, skuId, priceInMicros).toJson();

        SharedPreferences.Editor editor = getDefault().prefs.edit();
        editor.putString(currentTransactionId, transactionStr);
        editor.apply();
    }

    private static long getTimeCreated(Context context) {
        // A positive in-memory time is used as is; otherwise the stored value is reloaded, which
        // is 0 after a wipe.
        long inMemTimeCreated = getInstance(context).timeCreated;
        if (inMemTimeCreated > 0) {
            return inMemTimeCreated;
        }
        getInstance(context).timeCreated = getInstance(context).prefs.getLong("TIME_CREATED", 0);
        return getInstance(context).timeCreated;
    }

    /**
     * Stamps the current time in both preferences and memory so that both agree on the new
     * lifetime.
     */
    private static void resetTimeCreated(Context context) {
        long currentTimeMillis = System.currentTimeMillis();

        SharedPreferences.Editor editor = getInstance(context).prefs.edit();
        editor.putLong("TIME_CREATED", currentTimeMillis);
        editor.apply();

        getInstance(context).timeCreated = currentTimeMillis;
    }
}
