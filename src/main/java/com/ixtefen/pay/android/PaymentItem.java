/*
 * Wraps one payment's parameters, fixed at construction, with a denomination that the purchase
 * path sets later, plus a reason and string extras. getParams, getPayment and getUserInfo all
 * return the same object.
 */
package com.ixtefen.pay.android;

import com.ixtefen.pay.android.data.GGPayment;

import java.util.HashMap;
import java.util.Map;

/**
 * One payment request: its parameters and, for a purchase, the denomination bought.
 */
public class PaymentItem {
    private final GGPayment params;
    private GGPayment.Denomination denomination;
    private String reason;
    private final Map<String, String> extras = new HashMap<>();

    public PaymentItem(GGPayment params) {
        this.params = params;
    }

    public GGPayment getParams() { return params; }
    public GGPayment getPayment() { return params; }
    public GGPayment getUserInfo() { return params; }
    public GGPayment.Denomination getDenomination() { return denomination; }
    public void setDenomination(GGPayment.Denomination denomination) { this.denomination = denomination; }
    public void setReason(String reason) { this.reason = reason; }
    /**
     * A repeated key replaces the earlier value.
     */
    public void putExtra(String key, String value) { extras.put(key, value); }
}
