// Stand-in for the account server's user store and recall endpoints, which keep a login for a Play Games player's
// recall session id: store keeps the account token the request names under the recall id, recall answers the record
// of the token kept under it while the token is valid. Kept in memory; every answer is computed from the request.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public final class GuestPgsEndpoints {
    /** The access token stored under each recall session id. */
    private static final Map<String, String> stored = new HashMap<>();

    static void install(StandInServer s) {
        s.register("/oauth/user/store", GuestPgsEndpoints::store);
        s.register("/oauth/user/recall", GuestPgsEndpoints::recall);
    }

    private static synchronized StandInServer.Reply store(StandInServer.Request r) {
        Map<String, String> f = AccountEndpoints.fields(r);
        String recallId = f.getOrDefault("recall_id", "");
        JsonObject o = new JsonObject();
        if (recallId.isEmpty() || !f.getOrDefault("app_id", "").matches("\\d+")) {
            o.addProperty("error", "error_params");
        } else if (AccountEndpoints.token(f.get("access_token")) == null) {
            o.addProperty("error", "error_token");
        } else {
            stored.put(recallId, f.get("access_token"));
            o.addProperty("result", 0);
        }
        return StandInServer.Reply.json(o.toString());
    }

    private static synchronized StandInServer.Reply recall(StandInServer.Request r) {
        Map<String, String> f = AccountEndpoints.fields(r);
        JsonObject o = new JsonObject();
        JsonArray tokens = new JsonArray();
        JsonObject t = AccountEndpoints.token(stored.get(f.getOrDefault("recall_id", "")));
        if (t != null && t.get("expiry_time").getAsLong() > System.currentTimeMillis() / 1000) {
            t = t.deepCopy();
            t.remove("refresh_token");
            t.remove("account");
            tokens.add(t);
        }
        o.add("tokens", tokens);
        return StandInServer.Reply.json(o.toString());
    }
}
