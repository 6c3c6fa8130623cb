/*
 * Carries one transaction's account key, region, currency and price. Gson serializes it under the
 * snake_case names set by the annotations.
 */
package com.ixtefen.pay.android.data;

import android.text.TextUtils;

import com.zalsabex.sdk.networking.NetworkRequest;
import com.google.gson.annotations.SerializedName;

public class UserTransactionInfo {

    /**
     * Sentinel meaning no price, and isValid rejects it; any negative amount fails the same check.
     */
    public static final long DEFAULT_PRICE_AMOUNT = -1;
    @SuppressWarnings("WeakerAccess")
    @SerializedName("price_amount_micros")
    public final long priceAmount;
    @SuppressWarnings("WeakerAccess")
    @SerializedName("currency")
    public final String currency;
    @SuppressWarnings("WeakerAccess")
    @SerializedName("key")
    public final String accountId;
    @SerializedName("region")
    public final String region;

    /**
     * The empty defaults make the instance invalid, since currency is empty and the price is -1.
     */
    public UserTransactionInfo() {
        this("", "", "", DEFAULT_PRICE_AMOUNT);
    }

    public UserTransactionInfo(String accountId, String region, String currency, long priceAmount) {
        this.accountId = accountId;
        this.region = region;
        this.currency = currency;
        this.priceAmount = priceAmount;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isValid() {
        // Only currency and price are checked, so ("", "", "USD", 0) counts as valid even with no
        // account or region.
        return !TextUtils.isEmpty(currency) && priceAmount >= 0;
    }

    public String toJson() {
        // Uses the shared Gson instance, so output keys follow the SerializedName values, such as
        // price_amount_micros and key.
        return NetworkRequest.gson.toJson(this);
    }
}
