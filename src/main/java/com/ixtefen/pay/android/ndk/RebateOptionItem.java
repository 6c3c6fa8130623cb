/*
 * Parses the rebate options a player can buy or redeem. fromJsonString reads the body's "rebates"
 * array, and fromJsonArray turns each object in it into an item.
 */
package com.ixtefen.pay.android.ndk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rebate card the player can buy or redeem: {rebate_card_id, name, app_point_amount, valid_to_purchase}.
 */
public class RebateOptionItem implements Serializable {
    public long rebateId;
    public String name;
    public int appPointAmount;
    public boolean validToPurchase;

    public static List<RebateOptionItem> fromJsonArray(JSONArray array) {
        List<RebateOptionItem> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) continue;
            RebateOptionItem item = new RebateOptionItem();
            item.rebateId = json.optLong("rebate_card_id");
            item.name = json.optString("name");
            item.appPointAmount = json.optInt("app_point_amount");
            // Unlike the other fields, a missing valid_to_purchase defaults to true, so an item
            // counts as buyable unless the server says otherwise.
            item.validToPurchase = json.optBoolean("valid_to_purchase", true);
            items.add(item);
        }
        return items;
    }

    /** The "rebates" array of a body; null when the body is not JSON. */
    public static List<RebateOptionItem> fromJsonString(String body) {
        try {
            return fromJsonArray(new JSONObject(body).optJSONArray("rebates"));
        } catch (JSONException e) {
            // null marks a body that could not be parsed, whereas a parsed body without "rebates"
            // gives an empty list.
            return null;
        }
    }
}
