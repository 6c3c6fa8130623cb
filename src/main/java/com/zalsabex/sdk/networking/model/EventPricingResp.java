/*
 * Reads an event pricing response into payment channels and a list of PricingEvent objects. The
 * error code comes from matching text in the whole body and the result code from its JSON.
 * Channels and events are parsed only when the error code is SUCCESS: channels through
 * Pricing.fromJsonString, and events through parseEvents, which parses the body a second time.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.helper.Logger;
import com.ixtefen.pay.android.ErrorCode2;
import com.ixtefen.pay.android.data.GGPayment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventPricingResp extends BaseResp{
    private List<PricingEvent> events;
    private List<GGPayment.PaymentChannel> channels;

    public static EventPricingResp parsePricing(String response) {
        EventPricingResp resp = new EventPricingResp();
        if (response == null) {
            resp.errorCode = ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.getCode();
            return resp;
        }
        resp.errorCode = resp.parseErrorCode(response);

        try {
            JSONObject json = new JSONObject(response);
            // A JSON failure here is only logged; with a SUCCESS error code parsing continues
            // below, and parseEvents then returns null.
            resp.resultCode = resp.parseResultCode(json);
        }catch (JSONException e) {
            Logger.error(e);
        }

        // Only errorCode decides whether parsing continues; resultCode is recorded but not
        // consulted here.
        if (resp.errorCode != ErrorCode2.SUCCESS.getCode()) {
            return resp;
        }

        resp.channels = Pricing.fromJsonString(response);
        resp.events = parseEvents(response);

        return resp;
    }

    /**
     * Returns null when the body has no "events" array or an element is not an object. Otherwise
     * it returns one PricingEvent per element, with missing fields read as 0 or "".
     */
    private static List parseEvents(String response) {
        try {
            JSONObject json = new JSONObject(response);

            final JSONArray eventsJson = json.optJSONArray("events");
            if (eventsJson == null ) {
                return null;
            }

            final List result = new ArrayList();
            for(int j = 0; j < eventsJson.length(); j++) {
                final JSONObject eventJson = eventsJson.getJSONObject(j);

                final PricingEvent event = new PricingEvent();
                event.id = eventJson.optInt("id");
                event.type = eventJson.optString("type");
                event.start_time = eventJson.optLong("start_time");
                event.end_time = eventJson.optLong("end_time");
                event.available_times = eventJson.optInt("available_times");
                event.total_times = eventJson.optInt("total_times");
                event.status = eventJson.optInt("status");

                final JSONArray items = eventJson.optJSONArray("items");
                // For an absent or empty "items" array, event.items is left as PricingEvent sets
                // it. For ["3","x"], optInt gives 3 and 0.
                if (items != null && items.length() > 0) {
                    if (event.items == null) {
                        event.items = new int[items.length()];
                    }
                    for (int i = 0; i < items.length(); i++) {
                        event.items[i] = items.optInt(i);
                    }

                }
                result.add(event);
            }
            return result;
        } catch( JSONException e) {
            Logger.error(e);
        }
        return null;
    }

    public List getChannels() {
        return channels;
    }
    public List getEvents() {
        return events;
    }
}
