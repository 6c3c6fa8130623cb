/*
 * Parses the options list's rebates from JSON into items holding an app point amount and an active
 * flag.
 */
package com.ixtefen.pay.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A rebate of the options list: {app_point_amount, is_active}. */
public class GGRebateItem implements Serializable {
    private int appPointAmount;
    private boolean active;

    public int getAppPointAmount() { return appPointAmount; }
    public boolean isActive() { return active; }

    public static List<GGRebateItem> fromJsonArray(JSONArray array) {
        List<GGRebateItem> items = new ArrayList<>();
        // A null array or non-object entries give no items; a missing is_active reads as false and
        // a missing amount as 0.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) continue;
            GGRebateItem item = new GGRebateItem();
            item.appPointAmount = json.optInt("app_point_amount");
            item.active = json.optBoolean("is_active");
            items.add(item);
        }
        return items;
    }
}
