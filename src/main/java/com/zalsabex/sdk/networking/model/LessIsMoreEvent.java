/*
 * Holds one event entry, with a static parser that turns a JSON array of event objects into a list
 * of them. Each element supplies its id, times, region, type and a config list parsed by
 * LessIsMoreEventConfig.parseConfigs.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.helper.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessIsMoreEvent {
    public long id = 0;
    public long start_time = 0;
    public long end_time = 0;
    public String region = "";
    public String type = "";
    public List<LessIsMoreEventConfig> configs;

    public static List parseEvents(JSONArray eventsJson) {

        // A null array gives null, while an empty array gives an empty list.
        if (eventsJson == null ) {
            return null;
        }

        final List results = new ArrayList();
        try {
            for (int i = 0; i < eventsJson.length(); ++i) {
                JSONObject eventObject = eventsJson.getJSONObject(i);

                final LessIsMoreEvent event = new LessIsMoreEvent();
                event.type = eventObject.optString("type");
                event.start_time = eventObject.optLong("start_time");
                event.id = eventObject.optLong("id");
                event.end_time = eventObject.optLong("end_time");
                event.region = eventObject.optString("region");
                // A missing "configs" array leaves configs null, since parseConfigs returns null
                // for null input.
                event.configs = LessIsMoreEventConfig.parseConfigs(eventObject.optJSONArray("configs"));
                results.add(event);
            }
        }catch (JSONException e) {
            // Any element that is not a JSON object makes the whole parse return null, discarding
            // events already read.
            Logger.error(e);
            return null;
        }
        return results;
    }
}
