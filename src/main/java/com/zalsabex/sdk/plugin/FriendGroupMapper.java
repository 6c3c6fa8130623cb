/*
 * Converts friend endpoint data for the friends plugins: a shallow copy of a group list, and a
 * reply's friends array rendered as a JSON string.
 */
package com.zalsabex.sdk.plugin;

import com.zalsabex.sdk.networking.model.FriendGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the friends endpoints' replies into what the friends plugins deliver.
 */
public final class FriendGroupMapper {
    private FriendGroupMapper() {
    }

    public static List<FriendGroup> toGroups(List<FriendGroup> groups) {
        // Builds a fresh list, so later changes to the caller's list do not reach the delivered
        // one.
        return new ArrayList<>(groups);
    }

    /** The reply's "friends" array as JSON; "[]" without one. */
    public static String toFriendInfo(JSONObject result) {
        JSONArray friends = result.optJSONArray("friends");
        return friends == null ? "[]" : friends.toString();
    }
}
