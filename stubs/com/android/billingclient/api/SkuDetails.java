// Stand-in for Google Play Billing's SkuDetails (com.android.billingclient:billing, not served): a product's
// details read from the JSON the Play Store returns for it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    /**
     * Accepts JSON without a productId, which the library's constructor rejects.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() { return originalJson; }
    public String getSku() { return json.optString("productId"); }
    public String getType() { return json.optString("type"); }
    public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }
    public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }
}
