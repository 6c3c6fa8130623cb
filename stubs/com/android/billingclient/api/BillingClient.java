// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing, not served). The store here
// lists any product asked for as an in-app product with no price, and answers unpaid: a purchase flow ends as the
// user cancelling it, unless a test called payNextFlow, which makes the next flow pay. The player owns only the
// purchases a test hands to addPurchase and those paid flows; consuming removes one and acknowledging marks it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean payNext;
    private static int paid;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** The player owns this purchase from now on (a test's call; nothing else makes one). */
    public static synchronized void addPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    /** The next purchase flow pays (a test's call; without it every flow is cancelled). */
    public static synchronized void payNextFlow() {
        payNext = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases() { return this; }
        /**
         * Builds with no checks, unlike the library, whose build throws when no listener was set
         * or pending purchases were not enabled.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    /**
     * Answers OK for any feature and ignores the argument, where the library can answer
     * FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK, "");
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (payNext) {
                payNext = false;
                purchase = paidPurchase(params, ++paid);
                owned.add(purchase);
            }
        }
        List<Purchase> purchases = purchase == null ? null : Collections.singletonList(purchase);
        main.post(() -> listener.onPurchasesUpdated(purchases == null ? result(BillingResponseCode.USER_CANCELED, "User canceled")
                : result(BillingResponseCode.OK, ""), purchases));
        return result(BillingResponseCode.OK, "");
    }

    /** The purchase a paid flow makes: the flow's product, bought for its account and profile ids. */
    private static Purchase paidPurchase(BillingFlowParams params, int n) {
        try {
            long now = System.currentTimeMillis();
            return new Purchase(new JSONObject().put("orderId", "GPA.PAID." + n).put("productId", params.getSkuDetails().getSku())
                    .put("purchaseToken", "paid-" + now + "-" + n).put("purchaseTime", now)
                    .put("purchaseState", 1).put("quantity", 1)
                    .put("obfuscatedAccountId", params.getObfuscatedAccountId())
                    .put("obfuscatedProfileId", params.getObfuscatedProfileId()).toString(), "signature");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (SkuType.INAPP.equals(skuType)) list.addAll(owned);
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        if (SkuType.INAPP.equals(params.getSkuType())) {
            try {
                for (String sku : params.getSkusList()) {
                    list.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", SkuType.INAPP).toString()));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean removed;
        synchronized (BillingClient.class) {
            removed = owned.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
        }
        int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> responseListener.onConsumeResponse(result(code, ""), params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean found = false;
        synchronized (BillingClient.class) {
            for (Purchase p : owned) {
                if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                    p.acknowledge();
                    found = true;
                }
            }
        }
        int code = found ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result(code, "")));
    }
}
