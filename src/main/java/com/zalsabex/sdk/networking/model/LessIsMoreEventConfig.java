/*
 * Holds one event configuration row: rebate id, item id, price, and extra info kept as raw JSON
 * text. parseConfigs turns a JSON array into these objects, and toString prints one on two lines.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.helper.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessIsMoreEventConfig {
    public long rebate_id = 0;
    public long item_id = 0;
    public double price = 0;
    public String extra_info = "";

    /**
     * Null input gives null output; each element must be a JSON object.
     */
    public static List parseConfigs(JSONArray json) {
        if(json == null) {
            return null;
        }
        List results = new ArrayList();
        try {
            for(int i =0; i < json.length(); i++) {
                JSONObject config = json.getJSONObject(i);
                LessIsMoreEventConfig eventConfig = new LessIsMoreEventConfig();
                eventConfig.rebate_id = config.optLong("rebate_id");
                eventConfig.item_id = config.optLong("item_id");
                // optDouble with no default returns NaN, not 0, when "price" is missing or not
                // numeric.
                eventConfig.price = config.optDouble("price");
                // Only an object is kept; a string or array under "extra_info" leaves the default
                // "".
                JSONObject extra = config.optJSONObject("extra_info");
                if(extra != null) {
                    eventConfig.extra_info = extra.toString();
                }
                results.add(eventConfig);
            }
        } catch (JSONException e) {
            // A single non-object element discards the whole list and returns null.
            Logger.error(e);
            return null;
        }
        return results;
    }

    @Override
    public String toString() {
        return "rebate_id = " + rebate_id + ", item_id = " + item_id + ", price = " + price +
                "\nextra_info = " + extra_info;
    }

}
