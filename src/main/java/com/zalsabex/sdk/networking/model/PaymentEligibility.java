/*
 * Holds a purchase-eligibility verdict read from a JSON object, plus the local currency code taken
 * from the matching billing SkuDetails.
 */
package com.zalsabex.sdk.networking.model;

import androidx.annotation.NonNull;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONObject;

public class PaymentEligibility extends BaseResp {
    public static final String ERROR_REASON_CURRENCY_BAN = "local_currency_ban";
    public static final String ERROR_REASON_TOPUP_EXCEEDED = "topup_limit_exceeded";

    public final boolean eligible;
    @NonNull
    public final String reason;

    public final double totalLimitInLocalCurrency;
    public final double remainingAmountInLocalCurrency;

    public final String localCurrencyCode;

    /**
     * Missing keys fall back to not eligible, an empty reason and zero amounts. skuDetails must be
     * non-null because its currency is read unconditionally, not taken from the JSON.
     */
    public PaymentEligibility(JSONObject jSONObject, SkuDetails skuDetails) {
        this.eligible = jSONObject.optBoolean("eligibility", false);
        this.reason = jSONObject.optString("eligibility_reason", "");
        this.totalLimitInLocalCurrency = jSONObject.optDouble("total_limit_in_local_currency", 0.0d);
        this.remainingAmountInLocalCurrency = jSONObject.optDouble("remaining_amount_in_local_currency", 0.0d);
        this.localCurrencyCode = skuDetails.getPriceCurrencyCode();
    }
}
