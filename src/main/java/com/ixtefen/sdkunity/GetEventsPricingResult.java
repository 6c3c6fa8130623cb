/*
 * Holds an int result, exception text, pricing events and payment denominations as public mutable
 * fields, with no logic tying them together.
 */
package com.ixtefen.sdkunity;

import com.zalsabex.sdk.networking.model.PricingEvent;
import com.ixtefen.pay.android.data.GGPayment;

import java.util.List;

public class GetEventsPricingResult {
    public int result;
    public String exception;
    public List<PricingEvent> pricingEvents;
    public List<GGPayment.Denomination> paymentOptions;
}
