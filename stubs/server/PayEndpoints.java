// Stand-in for the payment server (/api/msdk/v2/...): the pricing list of the store's channels and items, rebate
// cards and their redemption, the event configs, pricing and transactions, the eligibility check, and the commit of
// Play purchases and of test-channel purchases. The catalog is data kept here; each answer is
// computed from the request's fields (the client sends them as headers on GET), and the rebate cards bought and redeemed are kept in memory.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public final class PayEndpoints {
    /** The catalog: item id, name, app points, price, rebate card id (0 for none). */
    private static final Object[][] ITEMS = {
            {"101", "100 Diamonds", 100, "0.99", 0L},
            {"102", "520 Diamonds", 520, "4.99", 0L},
            {"201", "Weekly Membership", 0, "1.99", 7L},
            {"202", "Monthly Membership", 0, "7.99", 8L},
    };
    /** Rebate cards: id, name, app points a day, days. */
    private static final Object[][] REBATES = {
            {7L, "Weekly Membership", 60, 7},
            {8L, "Monthly Membership", 80, 30},
    };
    /** Days of rebate cards bought, and days redeemed, by server, role and card. */
    private static final Map<String, Integer> bought = new HashMap<>();
    private static final Map<String, Integer> redeemed = new HashMap<>();
    /** The answers to the committed purchases, by purchase token. */
    private static final Map<String, JsonObject> committed = new HashMap<>();
    private static int nextTxn = 1;

    private PayEndpoints() {
    }

    static void install(StandInServer s) {
        s.register("/api/msdk/v2/info/pricing", r -> pricing(fields(r), false));
        s.register("/api/msdk/v2/info/event/pricing", r -> pricing(fields(r), true));
        s.register("/api/msdk/v2/info/rebates", r -> rebates(fields(r)));
        s.register("/api/msdk/v2/rebates/redeem", r -> redeem(fields(r)));
        s.register("/api/msdk/v2/info/event/config", r -> eventConfig(fields(r)));
        s.register("/api/msdk/v2/pay/event/init", r -> eventInit(fields(r)));
        s.register("/api/msdk/v2/pay/eligibility", r -> eligibility(fields(r)));
        s.register("/api/msdk/v2/pay/google/commit", r -> commitGoogle(fields(r)));
        s.register("/api/msdk/v2/pay/test-channel/commit", r -> commitTest(fields(r)));
    }

    /** The request's headers, query and form fields. */
    private static Map<String, String> fields(StandInServer.Request r) {
        Map<String, String> all = new HashMap<>(r.headers);
        all.putAll(r.params());
        return all;
    }

    private static StandInServer.Reply error(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        return StandInServer.Reply.json(o.toString());
    }

    /** A request needs a player's token and a role; role 0 is no role. */
    private static String check(Map<String, String> f) {
        if (f.getOrDefault("access_token", "").isEmpty() || f.getOrDefault("access_token", "").equals("null")) return "error_token";
        if (!f.getOrDefault("app_role_id", "").matches("[1-9]\\d*")) return "error_params";
        return null;
    }

    private static StandInServer.Reply pricing(Map<String, String> f, boolean event) {
        String error = check(f);
        if (error != null) return error(error);
        String only = f.get("for_item_ids");
        JsonArray items = new JsonArray();
        for (Object[] item : ITEMS) {
            if (only != null && !("," + only + ",").contains("," + item[0] + ",")) continue;
            JsonObject sku = new JsonObject();
            sku.addProperty("id", (String) item[0]);
            sku.addProperty("name", (String) item[1]);
            sku.addProperty("app_point_amount", (Integer) item[2]);
            sku.addProperty("price", (String) item[3]);
            sku.addProperty("currency", "USD");
            sku.addProperty("rebate_card_id", (Long) item[4]);
            items.add(sku);
        }
        JsonObject info = new JsonObject();
        info.addProperty("name", "Google Play");
        info.addProperty("channel_id", 201069);
        JsonObject channel = new JsonObject();
        channel.addProperty("id", "201069");
        channel.add("info", info);
        channel.add("items", items);
        JsonArray channels = new JsonArray();
        channels.add(channel);
        // Ten per cent more diamonds on the larger pack.
        JsonObject target = new JsonObject();
        JsonArray skus = new JsonArray();
        skus.add("102");
        target.add("201069", skus);
        JsonObject promo = new JsonObject();
        promo.addProperty("id", 1);
        promo.addProperty("app_point_bonus", 10);
        promo.add("target_items", target);
        JsonArray promos = new JsonArray();
        promos.add(promo);
        JsonObject app = new JsonObject();
        app.addProperty("point_name", "Diamonds");
        JsonObject o = new JsonObject();
        o.add("app", app);
        o.add("channels", channels);
        o.add("promos", promos);
        o.add("rebates", rebateList(null));
        if (event) {
            JsonObject e = new JsonObject();
            e.addProperty("id", 1);
            e.addProperty("type", f.getOrDefault("event_name", ""));
            e.addProperty("available_times", 1);
            e.addProperty("total_times", 1);
            JsonArray ids = new JsonArray();
            ids.add(102);
            e.add("items", ids);
            JsonArray events = new JsonArray();
            events.add(e);
            o.add("events", events);
            o.addProperty("result", 0);
        }
        return StandInServer.Reply.json(o.toString());
    }

    private static JsonArray rebateList(String only) {
        JsonArray rebates = new JsonArray();
        for (Object[] card : REBATES) {
            if (only != null && !("," + only + ",").contains("," + card[0] + ",")) continue;
            JsonObject o = new JsonObject();
            o.addProperty("rebate_card_id", (Long) card[0]);
            o.addProperty("name", (String) card[1]);
            o.addProperty("app_point_amount", (Integer) card[2]);
            o.addProperty("valid_to_purchase", true);
            rebates.add(o);
        }
        return rebates;
    }

    private static StandInServer.Reply rebates(Map<String, String> f) {
        if (f.getOrDefault("access_token", "").isEmpty()) return error("error_token");
        JsonObject o = new JsonObject();
        o.add("rebates", rebateList(f.get("for_rebate_ids")));
        return StandInServer.Reply.json(o.toString());
    }

    /**
     * Redeems one day of a card the role bought: its daily app points, and the days left of the
     * card. A card the role never bought is refused (error_no_auth).
     */
    private static synchronized StandInServer.Reply redeem(Map<String, String> f) {
        String error = check(f);
        if (error != null) return error(error);
        for (Object[] card : REBATES) {
            if (!String.valueOf(card[0]).equals(f.get("rebate_card_id"))) continue;
            String key = f.get("app_server_id") + ":" + f.get("app_role_id") + ":" + card[0];
            if (!bought.containsKey(key)) return error("error_no_auth");
            if (redeemed.getOrDefault(key, 0) >= bought.get(key)) return error("error_rebate_expired");
            int days = redeemed.merge(key, 1, Integer::sum);
            JsonObject item = new JsonObject();
            item.addProperty("rebate_card_id", (Long) card[0]);
            item.addProperty("app_point_amount", (Integer) card[2]);
            item.addProperty("remaining_days", bought.get(key) - days);
            JsonArray list = new JsonArray();
            list.add(item);
            JsonObject o = new JsonObject();
            o.addProperty("result", 0);
            o.add("redeemed", list);
            o.addProperty("total_redeemed", (Integer) card[2]);
            return StandInServer.Reply.json(o.toString());
        }
        return error("error_params");
    }

    /** The event of the asked name: its configs offer each rebate card at its catalog price. */
    private static StandInServer.Reply eventConfig(Map<String, String> f) {
        if (f.getOrDefault("access_token", "").isEmpty()) return error("error_token");
        JsonArray configs = new JsonArray();
        for (Object[] item : ITEMS) {
            if ((Long) item[4] == 0) continue;
            JsonObject c = new JsonObject();
            c.addProperty("rebate_id", (Long) item[4]);
            c.addProperty("price", Double.parseDouble((String) item[3]));
            configs.add(c);
        }
        JsonObject event = new JsonObject();
        event.addProperty("id", 1);
        event.addProperty("type", f.getOrDefault("event_name", ""));
        event.addProperty("region", f.getOrDefault("region", ""));
        event.add("configs", configs);
        JsonArray events = new JsonArray();
        events.add(event);
        JsonObject o = new JsonObject();
        o.addProperty("result", 0);
        o.add("events", events);
        o.addProperty("version", "1");
        return StandInServer.Reply.json(o.toString());
    }

    private static Object[] item(String id) {
        for (Object[] item : ITEMS) {
            if (item[0].equals(id)) return item;
        }
        return null;
    }

    private static JsonObject result(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("result", code);
        return o;
    }

    /** An event transaction for one of the store's items; another item is not in the event (4001). */
    private static synchronized StandInServer.Reply eventInit(Map<String, String> f) {
        String error = check(f);
        if (error != null) return error(error);
        if (item(f.get("item_id")) == null) return StandInServer.Reply.json(result(4001).toString());
        JsonObject o = result(0);
        o.addProperty("event_txn_id", "EV" + nextTxn++);
        return StandInServer.Reply.json(o.toString());
    }

    /** Eligible unless the item's price is above the player's top-up limit. */
    private static StandInServer.Reply eligibility(Map<String, String> f) {
        Object[] item = item(f.get("item_id"));
        if (f.getOrDefault("access_token", "").isEmpty() || item == null) return error("error_params");
        double price = Double.parseDouble((String) item[3]);
        String limit = f.get("topup_limit");
        boolean eligible = limit == null || price <= Double.parseDouble(limit);
        JsonObject o = result(0);
        o.addProperty("eligibility", eligible);
        o.addProperty("eligibility_reason", eligible ? "" : "topup_limit_exceeded");
        o.addProperty("total_limit_in_local_currency", limit == null ? 0 : Double.parseDouble(limit));
        o.addProperty("remaining_amount_in_local_currency", limit == null ? 0 : Math.max(0, Double.parseDouble(limit) - price));
        return StandInServer.Reply.json(o.toString());
    }

    /**
     * Credits the item of a Play purchase to the role: once per purchase token (a second commit
     * answers with the same transaction); a pending purchase is credited when paid (result 8).
     */
    private static synchronized StandInServer.Reply commitGoogle(Map<String, String> f) {
        String error = check(f);
        if (error != null) return error(error);
        JsonObject purchase = new com.google.gson.Gson().fromJson(f.getOrDefault("purchase_data", "{}"), JsonObject.class);
        String sku = purchase.has("productId") ? purchase.get("productId").getAsString() : "";
        Object[] item = item(sku);
        if (item == null) return StandInServer.Reply.json(result(2).toString());
        if (purchase.has("purchaseState") && purchase.get("purchaseState").getAsInt() == 4) {
            return StandInServer.Reply.json(result(8).toString());
        }
        String token = purchase.has("purchaseToken") ? purchase.get("purchaseToken").getAsString() : "";
        if (!committed.containsKey(token)) committed.put(token, credit(f, item, "TX" + nextTxn++));
        return StandInServer.Reply.json(committed.get(token).toString());
    }

    /** The test channel credits the item it names without a payment, to the player the token was issued to. */
    private static synchronized StandInServer.Reply commitTest(Map<String, String> f) {
        String openId = AccountEndpoints.openIdOf(f.getOrDefault("access_token", ""));
        if (openId == null || !openId.equals(f.get("open_id"))) return error("error_token");
        Object[] item = item(f.get("item_id"));
        if (item == null) return StandInServer.Reply.json(result(2).toString());
        return StandInServer.Reply.json(credit(f, item, "TEST" + nextTxn++).toString());
    }

    /** Credits the item to the request's server and role; a rebate card adds its days to theirs. */
    private static JsonObject credit(Map<String, String> f, Object[] item, String txnId) {
        JsonObject o = result(0);
        o.addProperty("item_name", (String) item[1]);
        o.addProperty("item_icon", "");
        o.addProperty("txn_id", txnId);
        o.addProperty("app_point_amount", (Integer) item[2]);
        for (Object[] card : REBATES) {
            if (card[0].equals(item[4])) {
                bought.merge(f.get("app_server_id") + ":" + f.get("app_role_id") + ":" + card[0], (Integer) card[3], Integer::sum);
                JsonObject rebate = new JsonObject();
                rebate.addProperty("rebate_card_id", (Long) card[0]);
                rebate.addProperty("remaining_days", (Integer) card[3]);
                o.add("rebate_card", rebate);
            }
        }
        return o;
    }
}
