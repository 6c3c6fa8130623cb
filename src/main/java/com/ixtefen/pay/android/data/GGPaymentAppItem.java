/*
 * Parses the pricing list's app items from JSON. parseList reads the body's "app_items" array, and
 * fromJsonArray turns each object in it into an item.
 */
package com.ixtefen.pay.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An app item of the pricing list: {id, name, app_point_amount}. */
public class GGPaymentAppItem implements Serializable {
    public long id;
    public String name;
    public int appPointAmount;

    public static List<GGPaymentAppItem> fromJsonArray(JSONArray array) {
        List<GGPaymentAppItem> items = new ArrayList<>();
        // A null array gives an empty list; non-object entries are skipped, and missing fields
        // read as 0 or "".
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) continue;
            GGPaymentAppItem item = new GGPaymentAppItem();
            item.id = json.optLong("id");
            item.name = json.optString("name");
            item.appPointAmount = json.optInt("app_point_amount");
            items.add(item);
        }
        return items;
    }

    /** The "app_items" of a response body; none where the body is not a JSON object. */
    public static List<GGPaymentAppItem> parseList(String body) {
        try {
            return fromJsonArray(new JSONObject(body).optJSONArray("app_items"));
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }
}
