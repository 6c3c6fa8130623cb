/*
 * Keeps a set of committed purchase identifiers inside a time window, plus per-user transaction
 * records, all in one SharedPreferences file. The set is stored as a JSON array under COMMIT_CACHE
 * and mirrored in commitCache; the window start is stored under TIME_CREATED and mirrored in
 * timeCreated. A window older than SdkConfig.getSessionTimeout() is reset before use, emptying the
 * set. Each static method reaches the fields through the getInstance singleton.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zalsabex.sdk.PlatformSdk;
import com.zalsabex.sdk.SdkConfig;
import com.ixtefen.pay.android.data.UserTransactionInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import com.zalsabex.sdk.helper.Logger;

public class PurchaseCache {
    private static volatile PurchaseCache INSTANCE;
    private final SharedPreferences prefs;

    /* Cached set of committed purchase tokens */
    private Set<String> commitCache;

    /**
     * Window start in milliseconds; 0 means unset, which getTimeCreated treats as a cue to reread
     * prefs.
     */
    private long timeCreated;

    private PurchaseCache(Context context) {
        prefs = context.getSharedPreferences("com.ixtefen.android.msdk.PayCachePreference", Context.MODE_PRIVATE);
        timeCreated = prefs.getLong("TIME_CREATED", 0);
    }

    /**
     * Skips null purchases and purchases whose first sku is one of the two listed values; only the
     * first sku is checked.
     */
    public static void markCommitted(Context context, Purchase purchase) {
        if (purchase == null) {
            return;
        }

        // Ignore bogus sku
        ArrayList<String> skuList = purchase.getSkus();
        if (skuList.isEmpty()
                || "9999".equals(skuList.get(0))
                || "android.test.purchased".equals(skuList.get(0))
        ) {
            return;
        }

        // An expired window is reset and restarted at now; a live window keeps its start time. A
        // zero start time gives an elapsed time equal to the current epoch time, so a fresh cache
        // normally counts as expired and starts a window here.
        if (clearIfExpired(context)) {
            touchTimeCreated(context);
        }

        String order = purchase.e();

        // The returned set may be the same object as commitCache, so add() changes the in-memory
        // set before saveCommitted persists it.
        Set<String> commits = loadCommitted(context);
        // Ignore if already committed
        if (commits.contains(order)) {
            return;
        }

        commits.add(order);
        saveCommitted(context, commits);
    }

    /**
     * Returns true only when it reset the set and start time, both in memory and in prefs.
     */
    private static boolean clearIfExpired(Context context) {
        if (isExpired(context)) {
            // Clear and return true to show that the cache is reset
            PurchaseCache.getInstance(context).timeCreated = 0;
            PurchaseCache.getInstance(context).commitCache = null;
            SharedPreferences.Editor editor = PurchaseCache.getInstance(context).prefs.edit();
            editor.putString("COMMIT_CACHE", "[]");
            editor.putLong("TIME_CREATED", 0);
            editor.apply();

            return true;
        } else {
            return false;
        }
    }

    @NonNull
    private static Set<String> loadCommitted(Context context) {
        // An empty in-memory set is treated like no cache, so prefs are reread whenever the set is
        // null or empty.
        if (PurchaseCache.getInstance(context).commitCache != null && !PurchaseCache.getInstance(context).commitCache.isEmpty()) {
            return PurchaseCache.getInstance(context).commitCache;
        }

        String cached = PurchaseCache.getInstance(context).prefs.getString("COMMIT_CACHE", "[]");

        JSONArray array = null;
        try {
            array = new JSONArray(cached);
        } catch (JSONException e) {
            Logger.logException(e);
        }

        Set<String> purchases = new HashSet<String>();

        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                purchases.add(array.optString(i));
            }
        }
        PurchaseCache.getInstance(context).commitCache = purchases;
        return purchases;
    }

    public static PurchaseCache getDefault() {
        return PurchaseCache.getInstance(PlatformSdk.getAppContext());
    }

    public static PurchaseCache getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (PurchaseCache.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PurchaseCache(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Get the transaction info with the specified user account id and delivery order id.
     * A valid user account id is needed, or else returns an empty result.
     */
    public static UserTransactionInfo getTransactionInfo(final String userAccountId,
                                                         String deliveryId) {
        // Same key format as saveTransactionInfo; user "u1" and delivery "d9" give
        // "TRANSACTION_INFO_u1_d9".
        String key = "TRANSACTION_INFO_" + userAccountId + "_" + deliveryId;
        String value = PurchaseCache.getDefault().prefs.getString(key, "{}");
        try {
            UserTransactionInfo transactionInfo = new Gson().fromJson(value, UserTransactionInfo.class);
            // A stored record is returned only when its accountId equals the requested id and
            // isValid() holds; otherwise, or on a parse error, a new empty UserTransactionInfo is
            // returned.
            if (TextUtils.equals(userAccountId, transactionInfo.accountId) && transactionInfo.isValid()) {
                return transactionInfo;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }

        return new UserTransactionInfo();
    }

    public static boolean isCommitted(Context context, Purchase purchase) {
        if (purchase == null) {
            return false;
        }

        // Clear cache, if expired
        if (clearIfExpired(context)) {
            return false;
        }

        // Check cache
        String order = purchase.e();
        return loadCommitted(context).contains(order);
    }

    private static boolean isExpired(Context context) {
        // Expired when elapsed time strictly exceeds the session timeout.
        return (System.currentTimeMillis() - getTimeCreated(context)) > SdkConfig.getSessionTimeout();
    }

    /**
     * Rewrites the whole set as one JSON array string and keeps the same set as the in-memory
     * copy.
     */
    private static void saveCommitted(Context context, Set<String> commits) {
        SharedPreferences.Editor editor = PurchaseCache.getInstance(context).prefs.edit();

        JSONArray array = new JSONArray();

        for (String commit : commits) {
            array.put(commit);
        }

        editor.putString("COMMIT_CACHE", array.toString());
        editor.apply();

        PurchaseCache.getInstance(context).commitCache = commits;
    }

    /**
     * Save the user transaction info after a new purchase payment.
     */
    public static void saveTransactionInfo(final String userTransactionId,
                                           final String transactionId,
                                           SkuDetails skudetail) {
        String price = skudetail.c();
        long currencyCd = skudetail.b();
        String deliveryId = skudetail.d();

        // Key built the same way as in getTransactionInfo, with deliveryId taken from
        // skudetail.d(), so a record saved here is found there by the same user id and delivery
        // id.
        String key = "TRANSACTION_INFO_" + userTransactionId + "_" + deliveryId;
        String value = new UserTransactionInfo(userTransactionId, transactionId, price, currencyCd).toJson();

        SharedPreferences.Editor editor = PurchaseCache.getDefault().prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static long getTimeCreated(Context context) {
        // A positive in-memory value is returned without touching prefs; 0 forces a reread on
        // every call until a window is started.
        if (PurchaseCache.getInstance(context).timeCreated > 0) {
            return PurchaseCache.getInstance(context).timeCreated;
        }

        PurchaseCache.getInstance(context).timeCreated = PurchaseCache.getInstance(context).prefs.getLong("TIME_CREATED", 0);
        return PurchaseCache.getInstance(context).timeCreated;
    }

    /**
     * Starts a new window at the current time in both prefs and memory.
     */
    private static void touchTimeCreated(Context context) {
        // Touch the cache
        long time = System.currentTimeMillis();
        SharedPreferences.Editor editor = PurchaseCache.getInstance(context).prefs.edit();
        editor.putLong("TIME_CREATED", time);
        editor.apply();

        PurchaseCache.getInstance(context).timeCreated = time;
    }
}
