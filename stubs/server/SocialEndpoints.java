// Stand-in for the profile server's social-profile endpoints (list, link, unlink), the web sign-in that a link goes
// through (the authorize page and its code exchange) and the friends endpoints. Profiles live in memory per signed-in
// account (the open id of the access token AccountEndpoints issued); every answer is computed from the request.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps linked social profiles in memory per signed-in open id, and every handler is synchronized
 * on the class because they all share the static maps. A link runs in order: authorize stores a
 * random code against the platform number from the request and redirects to redirect_uri with that
 * code. Exchange then removes the code, so it works only once, and turns it into a link token
 * remembered with its platform. Create needs both the account's access token and that link token,
 * refuses a platform already linked, and builds a profile whose uid is the link token's first ten
 * characters. Delete removes a profile by platform number, and the friends routes match other
 * accounts that linked the same platform, by platform uid.
 */
public final class SocialEndpoints {
    /** The platforms a profile can be linked from: Facebook, VK, LINE, Twitter, TikTok. */
    private static final int[] LINKABLE = {3, 5, 6, 11, 15};
    private static final Gson gson = new Gson();
    private static final Map<String, Map<Integer, JsonObject>> profiles = new HashMap<>();
    private static final Map<String, Integer> codes = new HashMap<>();
    private static final Map<String, Integer> linkTokens = new HashMap<>();

    private SocialEndpoints() {
    }

    static void install(StandInServer s) {
        s.register("/game/social-profile/info", SocialEndpoints::info);
        s.register("/oauth/authorize", SocialEndpoints::authorize);
        s.register("/oauth/token/exchange", SocialEndpoints::exchange);
        s.register("/game/social-profile:create", SocialEndpoints::create);
        s.register("/game/social-profile:delete", SocialEndpoints::delete);
        s.register("/oauth/user/friends/get/v2", SocialEndpoints::friendGroups);
        s.register("/oauth/user/friends/inapp/get/v2", SocialEndpoints::friendGroups);
        s.register("/oauth/user/friends/info/get/v2", SocialEndpoints::friendsInfo);
    }

    private static Map<String, String> fields(StandInServer.Request r) {
        Map<String, String> all = r.params();
        if (r.headers.getOrDefault("content-type", "").contains("json") && !r.body.isEmpty()) {
            gson.fromJson(r.body, JsonObject.class).entrySet()
                    .forEach(e -> all.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString()));
        }
        return all;
    }

    private static StandInServer.Reply reply(String error, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("result", error.isEmpty() ? 0 : 1);
        if (data != null) o.add("data", gson.toJsonTree(data));
        return StandInServer.Reply.json(o.toString());
    }

    /** The signed-in account's profiles, or null when the access token is unknown. */
    private static Map<Integer, JsonObject> account(Map<String, String> f) {
        String openId = AccountEndpoints.openIdOf(f.get("access_token"));
        return openId == null ? null : profiles.computeIfAbsent(openId, k -> new LinkedHashMap<>());
    }

    private static synchronized StandInServer.Reply info(StandInServer.Request r) {
        Map<Integer, JsonObject> mine = account(fields(r));
        if (mine == null) return reply("error_token", null);
        JsonObject data = new JsonObject();
        JsonArray list = new JsonArray();
        mine.values().forEach(list::add);
        JsonArray available = new JsonArray();
        for (int p : LINKABLE) if (!mine.containsKey(p)) available.add(p);
        data.add("profiles", list);
        data.add("available_platforms", available);
        return reply("", data);
    }

    /** The sign-in page signs the player straight in and redirects to the app with a one-time code. */
    private static synchronized StandInServer.Reply authorize(StandInServer.Request r) {
        Map<String, String> f = fields(r);
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, Integer.parseInt(f.get("platform")));
        String location = f.get("redirect_uri") + "?code=" + code;
        return StandInServer.Reply.html("<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + location
                + "\"></head><body><a href=\"" + location + "\">" + location + "</a></body></html>");
    }

    /** A code the authorize page gave, once, for the platform account's token. */
    private static synchronized StandInServer.Reply exchange(StandInServer.Request r) {
        Integer platform = codes.remove(fields(r).get("code"));
        JsonObject o = new JsonObject();
        if (platform == null) {
            o.addProperty("error", "invalid_grant");
            return StandInServer.Reply.json(o.toString());
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        linkTokens.put(token, platform);
        o.addProperty("access_token", token);
        o.addProperty("open_id", "link-" + token.substring(0, 8));
        o.addProperty("platform", platform);
        return StandInServer.Reply.json(o.toString());
    }

    private static synchronized StandInServer.Reply create(StandInServer.Request r) {
        Map<String, String> f = fields(r);
        Map<Integer, JsonObject> mine = account(f);
        if (mine == null) return reply("error_token", null);
        Integer platform = linkTokens.get(f.get("link_access_token"));
        if (platform == null) return reply("invalid_grant", null);
        if (mine.containsKey(platform)) return reply("error_profile_linked", null);
        String uid = f.get("link_access_token").substring(0, 10);
        JsonObject p = new JsonObject();
        p.addProperty("name", "Player " + uid.substring(0, 4));
        p.addProperty("platform_uid", uid);
        p.addProperty("platform", platform);
        p.addProperty("icon", "https://127.0.0.1/icon/" + uid + ".png");
        p.addProperty("web_url", "https://127.0.0.1/profile/" + platform + "/" + uid);
        p.addProperty("deeplink", "social" + platform + "://profile/" + uid);
        p.addProperty("update_time", System.currentTimeMillis() / 1000);
        p.addProperty("is_token_valid", true);
        mine.put(platform, p);
        return reply("", p);
    }

    private static synchronized StandInServer.Reply delete(StandInServer.Request r) {
        Map<String, String> f = fields(r);
        Map<Integer, JsonObject> mine = account(f);
        if (mine == null) return reply("error_token", null);
        int platform = Integer.parseInt(f.get("platform"));
        if (mine.remove(platform) == null) return reply("error_params", null);
        JsonObject data = new JsonObject();
        data.addProperty("result", platform);
        return reply("", data);
    }

    /** One group per platform the player linked: the other players who linked the same platform, by platform uid. */
    private static synchronized StandInServer.Reply friendGroups(StandInServer.Request r) {
        Map<String, String> f = fields(r);
        Map<Integer, JsonObject> mine = account(f);
        JsonObject o = new JsonObject();
        if (mine == null) {
            o.addProperty("error", "error_token");
            return StandInServer.Reply.json(o.toString());
        }
        JsonArray groups = new JsonArray();
        for (int platform : mine.keySet()) {
            JsonArray friends = new JsonArray();
            profiles.values().forEach(other -> {
                if (other != mine && other.containsKey(platform)) friends.add(other.get(platform).get("platform_uid"));
            });
            JsonObject group = new JsonObject();
            group.addProperty("platform", platform);
            group.add("friends", friends);
            groups.add(group);
        }
        o.add("friends_groups", groups);
        return StandInServer.Reply.json(o.toString());
    }

    /** The profiles, on the given platform, of the friends asked for by platform uid. */
    private static synchronized StandInServer.Reply friendsInfo(StandInServer.Request r) {
        Map<String, String> f = fields(r);
        JsonObject o = new JsonObject();
        if (account(f) == null) {
            o.addProperty("error", "error_token");
            return StandInServer.Reply.json(o.toString());
        }
        java.util.List<String> ids = java.util.Arrays.asList(f.getOrDefault("friends", "").split(","));
        JsonArray friends = new JsonArray();
        profiles.values().forEach(other -> other.values().forEach(p -> {
            if (ids.contains(p.get("platform_uid").getAsString())) friends.add(p);
        }));
        o.add("friends", friends);
        return StandInServer.Reply.json(o.toString());
    }
}
