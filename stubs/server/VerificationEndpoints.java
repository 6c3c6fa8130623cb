// Stand-in for the id verification server (local requirement): the requirement of a region, the user's verification,
// the age group a client reports, and the registration form page. Users are the account stand-in's, by open id; a
// token it did not issue is refused. BR asks for the form and turns Age Signals on; US asks for a skippable form;
// other regions ask for none. The page asks the bridge for the requirement and exits: skipping a skippable form,
// else completing it, which it first submits here (the user is then verified).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one verification record per open id, created unverified on first use and changed only by a
 * submitted form, an age-group report or a test's skipForm call. For BR the form is required, with
 * minimum ages 16 (government) and 12 (game) and google_switch on. For US the form is required but
 * skippable, with both minimum ages at 13. Other regions need no form and get an empty web_url. An
 * age-group report verifies the user only when verification_status is 0, but never clears an
 * earlier identification. Ages 12 and 17 give "12-17", and a lower bound alone gives "12+".
 */
public final class VerificationEndpoints {
    private static final Map<String, JsonObject> users = new HashMap<>();

    static void install(StandInServer s) {
        s.register("/api/v1/game/local-requirement", r -> requirement(s, r.params().get("region")));
        s.register("/api/v1/id-verification/br/configuration", r -> requirement(s, "BR"));
        s.register("/api/v1/game/local-requirement/user-info", r -> userInfo(r.params().get("access_token")));
        s.register("/api/v1/id-verification/br/user/general-info", r -> userInfo(r.params().get("access_token")));
        s.register("/api/v1/id-verification/*", VerificationEndpoints::updateAgeGroup);
        s.register("/regform/page", r -> StandInServer.Reply.html("<html><body><script>"
                + "function onRequirement(id, data) {\n"
                + "  var skip = JSON.parse(data).game_requirement.is_skippable;\n"
                + "  console.log('form ' + id + ' region ' + region + (skip ? ': skipped' : ': completed'));\n"
                + "  if (!skip) {\n"
                + "    var submit = new XMLHttpRequest();\n"
                + "    submit.open('POST', '" + s.url() + "/regform/submit?access_token="
                + r.params().getOrDefault("access_token", "").replaceAll("\\W", "") + "');\n"
                + "    submit.send('');\n"
                + "  }\n"
                + "  msdkRegistrationForm.onExit(!skip, skip, '');\n"
                + "}\n"
                + "var region = '" + r.params().getOrDefault("region", "").replaceAll("\\W", "") + "';\n"
                + "msdkRegistrationForm.getRequirement('1', 'onRequirement');\n"
                + "</script></body></html>"));
        s.register("/regform/submit", r -> submitForm(r.params().get("access_token")));
    }

    /** A completed form verifies its user. */
    private static synchronized StandInServer.Reply submitForm(String accessToken) {
        String openId = AccountEndpoints.openIdOf(accessToken);
        if (openId == null) return refused();
        user(openId).addProperty("has_user_identified", true);
        user(openId).addProperty("verification_status", "VERIFIED_SUCCESS");
        return ok(null);
    }

    /** Marks the signed-in user of the access token as having skipped the form (a test's own call). */
    public static synchronized void skipForm(String accessToken) {
        user(AccountEndpoints.openIdOf(accessToken)).addProperty("has_user_skipped", true);
    }

    private static StandInServer.Reply requirement(StandInServer s, String region) {
        boolean br = "BR".equalsIgnoreCase(region), us = "US".equalsIgnoreCase(region);
        JsonObject data = new JsonObject();
        data.addProperty("is_form_required", br || us);
        data.addProperty("is_skippable", us);
        data.addProperty("gov_min_age", br ? 16 : 13);
        data.addProperty("game_min_age", br ? 12 : 13);
        JsonArray order = new JsonArray();
        order.add("mobile");
        order.add("email");
        data.add("verify_order", order);
        data.addProperty("google_switch", br);
        data.addProperty("web_url", br || us ? s.url() + "/regform/page" : "");
        return ok(data);
    }

    private static synchronized StandInServer.Reply userInfo(String accessToken) {
        String openId = AccountEndpoints.openIdOf(accessToken);
        return openId == null ? refused() : ok(user(openId));
    }

    /** POST .../{region}/user:update-age-group: the age range from Age Signals; status 0 (verified) identifies the user. */
    private static synchronized StandInServer.Reply updateAgeGroup(StandInServer.Request r) {
        if (!r.path.endsWith("/user:update-age-group")) return new StandInServer.Reply(404, "text/plain", "no such endpoint");
        JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
        String openId = AccountEndpoints.openIdOf(body.has("access_token") ? body.get("access_token").getAsString() : null);
        if (openId == null) return refused();
        JsonObject user = user(openId);
        boolean verified = body.get("verification_status").getAsInt() == 0;
        String lower = body.has("age_lower") ? body.get("age_lower").getAsString() : "";
        String upper = body.has("age_upper") ? body.get("age_upper").getAsString() : "";
        user.addProperty("has_user_identified", verified || user.get("has_user_identified").getAsBoolean());
        user.addProperty("verification_status", verified ? "VERIFIED_SUCCESS" : "UNVERIFIED");
        user.addProperty("age_group", lower.isEmpty() && upper.isEmpty() ? "" : upper.isEmpty() ? lower + "+" : lower + "-" + upper);
        user.addProperty("verify_source", body.get("source").getAsInt());
        return ok(null);
    }

    private static JsonObject user(String openId) {
        return users.computeIfAbsent(openId, id -> {
            JsonObject u = new JsonObject();
            u.addProperty("has_user_identified", false);
            u.addProperty("has_user_skipped", false);
            u.addProperty("verification_status", "UNVERIFIED");
            u.addProperty("age_group", "");
            u.addProperty("verify_source", 0);
            return u;
        });
    }

    private static StandInServer.Reply ok(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        if (data != null) o.add("data", data);
        return StandInServer.Reply.json(o.toString());
    }

    private static StandInServer.Reply refused() {
        JsonObject o = new JsonObject();
        o.addProperty("code", 1003);
        o.addProperty("error", "error_token");
        o.addProperty("message", "access token not valid");
        return StandInServer.Reply.json(o.toString());
    }
}
