// Stand-in for the account server's security endpoints: the mobile number bound to an account (SMS OTP, bind,
// unbind, info), the platforms bound to an account, the security verifier (a mobile, e-mail or WhatsApp recipient
// and a secondary password, with OTPs, verifier and identity tokens, and rebind/unbind requests), and the account
// swap (an OTP to the verifier of another account, then a session of that account). Everything lives in memory;
// an OTP is "sent" by printing it and keeping it until used, so only an OTP the stand-in issued verifies.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SecurityEndpoints {
    private static final long REQUEST_SECONDS = 7 * 24 * 3600;
    private static final SecureRandom random = new SecureRandom();

    /** OTPs sent, by recipient ("mobile:..." or "email:..."). */
    private static final Map<String, String> otps = new HashMap<>();
    /** By account key: the mobile number bound by SMS OTP, and the latest token seen. */
    private static final Map<String, String> mobiles = new HashMap<>();
    private static final Map<String, JsonObject> accounts = new HashMap<>();
    /** By account key: the platforms bound to it, each the token of that platform's account. */
    private static final Map<String, Map<Integer, JsonObject>> platforms = new HashMap<>();
    /** By account key: the security verifier (mobile, email, password, and a pending mobile_to_be, email_to_be, due). */
    private static final Map<String, JsonObject> verifiers = new HashMap<>();
    /** Verifier and identity tokens, each with the account (and recipient) it was issued for; swap tokens by open id. */
    private static final Map<String, String[]> verifierTokens = new HashMap<>();
    private static final Map<String, String> identityTokens = new HashMap<>();
    private static final Map<String, String> swaps = new HashMap<>();

    private SecurityEndpoints() {
    }

    static void install(StandInServer s) {
        s.register("/game/send_sms_otp", SecurityEndpoints::sendSmsOtp);
        s.register("/game/verify_sms_otp", r -> checkSmsOtp(r, false, false));
        s.register("/game/bind_mobile_no", r -> checkSmsOtp(r, true, false));
        s.register("/game/unbind_mobile_no", r -> checkSmsOtp(r, false, true));
        s.register("/game/get_mobile_info", SecurityEndpoints::mobileInfo);
        s.register("/bind/app/platform/info/get", SecurityEndpoints::platformInfo);
        s.register("/bind/app/platform/create", SecurityEndpoints::platformCreate);
        s.register("/game/account_security/bind:send_otp", r -> sendOtp(r, true));
        s.register("/game/account_security/swap:send_otp", r -> sendOtp(r, false));
        s.register("/game/account_security/bind:verify_otp", SecurityEndpoints::verifyBindOtp);
        s.register("/game/account_security/bind:get_bind_info", SecurityEndpoints::bindInfo);
        s.register("/game/account_security/bind:create_bind_request", SecurityEndpoints::createBind);
        s.register("/game/account_security/bind:verify_identity", SecurityEndpoints::verifyIdentity);
        s.register("/game/account_security/bind:create_rebind_request", r -> createRequest(r, true));
        s.register("/game/account_security/bind:create_unbind_request", r -> createRequest(r, false));
        s.register("/game/account_security/bind:cancel_request", SecurityEndpoints::cancelRequest);
        s.register("/game/account_security/swap:verify_otp", SecurityEndpoints::verifySwapOtp);
        s.register("/game/account_security/swap:exchange_session", SecurityEndpoints::exchangeSession);
    }

    /** The OTP last sent to the recipient ("mobile:NUMBER" or "email:ADDRESS") and not yet used, or null. */
    public static synchronized String sentOtp(String recipient) {
        return otps.get(recipient);
    }

    private static StandInServer.Reply ok(JsonObject o) {
        o.addProperty("result", 0);
        return StandInServer.Reply.json(o.toString());
    }

    private static StandInServer.Reply error(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("result", 1);
        return StandInServer.Reply.json(o.toString());
    }

    /** The account key of the request's access token, or null; its token is kept for a later swap. */
    private static String account(Map<String, String> f) {
        JsonObject t = AccountEndpoints.token(f.get("access_token"));
        if (t == null) return null;
        accounts.put(t.get("account").getAsString(), t);
        return t.get("account").getAsString();
    }

    /** The recipient of the request: its e-mail, else its mobile number (SMS or WhatsApp alike), or null. */
    private static String recipient(Map<String, String> f) {
        String email = f.getOrDefault("email", "");
        if (!email.isEmpty()) return email.contains("@") ? "email:" + email : null;
        String mobile = f.getOrDefault("mobile_no", "");
        return mobile.matches("\\+?\\d{5,15}") ? "mobile:" + mobile : null;
    }

    private static void send(String recipient) {
        String otp = String.format("%06d", random.nextInt(1_000_000));
        otps.put(recipient, otp);
        System.out.println("stand-in OTP to " + recipient + ": " + otp);
    }

    /** Takes the OTP when it is the one sent to the recipient. */
    private static boolean useOtp(String recipient, String otp) {
        if (recipient == null || otp == null || !otp.equals(otps.get(recipient))) return false;
        otps.remove(recipient);
        return true;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static synchronized StandInServer.Reply sendSmsOtp(StandInServer.Request r) {
        Map<String, String> f = r.params();
        if (account(f) == null) return error("error_token");
        String recipient = recipient(f);
        if (recipient == null || !recipient.startsWith("mobile:")) return error("error_invalid_mobile_no");
        if (f.getOrDefault("region", "").length() != 2) return error("error_invalid_region");
        send(recipient);
        return ok(new JsonObject());
    }

    /** Checks the SMS OTP sent to the number; binding keeps the number for the account, unbinding drops it. */
    private static synchronized StandInServer.Reply checkSmsOtp(StandInServer.Request r, boolean bind, boolean unbind) {
        Map<String, String> f = r.params();
        String account = account(f);
        if (account == null) return error("error_token");
        String mobile = f.getOrDefault("mobile_no", "");
        if (unbind && !mobile.equals(mobiles.get(account))) return error("error_unmatched_mobile");
        if (!useOtp("mobile:" + mobile, f.get("sms_otp"))) return error("error_verify_otp");
        if (bind) mobiles.put(account, mobile);
        if (unbind) mobiles.remove(account);
        return ok(new JsonObject());
    }

    private static synchronized StandInServer.Reply mobileInfo(StandInServer.Request r) {
        String account = account(r.params());
        if (account == null) return error("error_token");
        JsonObject o = new JsonObject();
        o.addProperty("mobile_no", mobiles.getOrDefault(account, ""));
        return ok(o);
    }

    private static synchronized StandInServer.Reply platformInfo(StandInServer.Request r) {
        String account = account(r.params());
        if (account == null) return error("error_token");
        JsonObject o = new JsonObject();
        JsonArray bound = new JsonArray();
        JsonArray available = new JsonArray();
        Map<Integer, JsonObject> mine = platforms.getOrDefault(account, new HashMap<>());
        int own = accounts.get(account).get("platform").getAsInt();
        for (int platform : new int[] {3, 5, 8, 11}) {
            JsonObject t = mine.get(platform);
            if (t == null) {
                if (platform != own) available.add(platform);
                continue;
            }
            JsonObject b = new JsonObject();
            b.addProperty("platform", platform);
            b.addProperty("create_time", t.get("create_time").getAsLong());
            if (t.has("uid")) b.addProperty("uid", t.get("uid").getAsLong());
            bound.add(b);
        }
        o.add("bounded_accounts", bound);
        o.add("available_platforms", available);
        o.addProperty("error", "");
        return ok(o);
    }

    /** Binds the secondary token's platform to the account of the access token (the body is JSON). */
    private static synchronized StandInServer.Reply platformCreate(StandInServer.Request r) {
        JsonObject body = com.google.gson.JsonParser.parseString(r.body.isEmpty() ? "{}" : r.body).getAsJsonObject();
        Map<String, String> f = new HashMap<>();
        body.entrySet().forEach(e -> f.put(e.getKey(), e.getValue().getAsString()));
        String account = account(f);
        if (account == null) return error("error_token");
        JsonObject secondary = AccountEndpoints.token(f.get("secondary_access_token"));
        if (secondary == null) return error("error_params");
        int platform = secondary.get("platform").getAsInt();
        if (secondary.get("account").getAsString().equals(account)) return error("error_binded");
        Map<Integer, JsonObject> mine = platforms.computeIfAbsent(account, k -> new HashMap<>());
        if (mine.containsKey(platform)) return error("error_binded");
        mine.put(platform, secondary);
        JsonObject o = new JsonObject();
        o.addProperty("platform", platform);
        return ok(o);
    }

    /** The bind OTP goes to a new recipient of the signed-in account; the swap OTP to the verifier of an account. */
    private static synchronized StandInServer.Reply sendOtp(StandInServer.Request r, boolean bind) {
        Map<String, String> f = r.params();
        if (bind && account(f) == null) return error("error_token");
        String recipient = recipient(f);
        if (recipient == null) return error(f.getOrDefault("email", "").isEmpty() ? "error_invalid_mobile_no" : "error_params");
        if (recipient.startsWith("mobile:") && f.getOrDefault("region", "").length() != 2) return error("error_invalid_region");
        if (!bind && ownerOf(recipient) == null) return error("error_no_binding_found");
        send(recipient);
        return ok(new JsonObject());
    }

    /** The account whose security verifier is the recipient. */
    private static String ownerOf(String recipient) {
        for (Map.Entry<String, JsonObject> e : verifiers.entrySet()) {
            if (recipient.equals(e.getValue().get("recipient").getAsString())) return e.getKey();
        }
        return null;
    }

    private static synchronized StandInServer.Reply verifyBindOtp(StandInServer.Request r) {
        Map<String, String> f = r.params();
        String account = account(f);
        if (account == null) return error("error_token");
        String recipient = recipient(f);
        if (!useOtp(recipient, f.get("otp"))) return error("error_verify_otp");
        String token = newToken();
        verifierTokens.put(token, new String[] {account, recipient});
        JsonObject o = new JsonObject();
        o.addProperty("verifier_token", token);
        return ok(o);
    }

    private static synchronized StandInServer.Reply bindInfo(StandInServer.Request r) {
        String account = account(r.params());
        if (account == null) return error("error_token");
        JsonObject v = verifiers.get(account);
        JsonObject o = new JsonObject();
        o.addProperty("mobile", v == null ? "" : v.get("mobile").getAsString());
        o.addProperty("email", v == null ? "" : v.get("email").getAsString());
        o.addProperty("mobile_to_be", v == null || !v.has("mobile_to_be") ? "" : v.get("mobile_to_be").getAsString());
        o.addProperty("email_to_be", v == null || !v.has("email_to_be") ? "" : v.get("email_to_be").getAsString());
        o.addProperty("request_exec_countdown", v == null || !v.has("due") ? 0
                : Math.max(0, v.get("due").getAsLong() - System.currentTimeMillis() / 1000));
        return ok(o);
    }

    /** The verifier token names the account and recipient it was issued for; it is used once. */
    private static String[] useVerifierToken(String account, String token, String recipient) {
        String[] issued = token == null ? null : verifierTokens.get(token);
        if (issued == null || !issued[0].equals(account)) return null;
        if (recipient != null && !recipient.equals(issued[1])) return null;
        verifierTokens.remove(token);
        return issued;
    }

    private static synchronized StandInServer.Reply createBind(StandInServer.Request r) {
        Map<String, String> f = r.params();
        String account = account(f);
        if (account == null) return error("error_token");
        if (verifiers.containsKey(account)) return error("error_binded");
        String recipient = recipient(f);
        if (recipient == null) return error("error_params");
        if (ownerOf(recipient) != null) return error(recipient.startsWith("email:") ? "error_email_used" : "error_mobile_used");
        if (f.getOrDefault("secondary_password", "").isEmpty()) return error("error_params");
        if (useVerifierToken(account, f.get("verifier_token"), recipient) == null) return error("error_verifier_token");
        JsonObject v = new JsonObject();
        v.addProperty("recipient", recipient);
        v.addProperty("mobile", recipient.startsWith("mobile:") ? recipient.substring(7) : "");
        v.addProperty("email", recipient.startsWith("email:") ? recipient.substring(6) : "");
        v.addProperty("password", f.get("secondary_password"));
        verifiers.put(account, v);
        return ok(new JsonObject());
    }

    /** An OTP sent to the account's verifier, or its secondary password, proves the holder: an identity token. */
    private static synchronized StandInServer.Reply verifyIdentity(StandInServer.Request r) {
        Map<String, String> f = r.params();
        String account = account(f);
        if (account == null) return error("error_token");
        JsonObject v = verifiers.get(account);
        if (v == null) return error("error_no_binding_found");
        String password = f.get("secondary_password");
        if (password != null) {
            if (!password.equals(v.get("password").getAsString())) return error("error_unmatched_password");
        } else {
            String recipient = recipient(f);
            if (!v.get("recipient").getAsString().equals(recipient)) {
                return error(recipient != null && recipient.startsWith("email:") ? "error_unmatched_email" : "error_unmatched_mobile");
            }
            if (!useOtp(recipient, f.get("otp"))) return error("error_verify_otp");
        }
        String token = newToken();
        identityTokens.put(token, account);
        JsonObject o = new JsonObject();
        o.addProperty("identity_token", token);
        return ok(o);
    }

    /** A rebind (to the newly verified recipient) or unbind request, carried out when its countdown ends. */
    private static synchronized StandInServer.Reply createRequest(StandInServer.Request r, boolean rebind) {
        Map<String, String> f = r.params();
        String account = account(f);
        if (account == null) return error("error_token");
        JsonObject v = verifiers.get(account);
        if (v == null) return error("error_no_binding_found");
        if (v.has("due")) return error("error_ongoing_request");
        String identity = f.get("identity_token");
        if (identity == null || !account.equals(identityTokens.get(identity))) return error("error_identity_token");
        String recipient = recipient(f);
        if (rebind && useVerifierToken(account, f.get("verifier_token"), recipient) == null) return error("error_verifier_token");
        identityTokens.remove(identity);
        v.addProperty("mobile_to_be", rebind && recipient.startsWith("mobile:") ? recipient.substring(7) : "");
        v.addProperty("email_to_be", rebind && recipient.startsWith("email:") ? recipient.substring(6) : "");
        v.addProperty("due", System.currentTimeMillis() / 1000 + REQUEST_SECONDS);
        return ok(new JsonObject());
    }

    private static synchronized StandInServer.Reply cancelRequest(StandInServer.Request r) {
        String account = account(r.params());
        if (account == null) return error("error_token");
        JsonObject v = verifiers.get(account);
        if (v == null || !v.has("due")) return error("error_delete_request");
        v.remove("due");
        v.remove("mobile_to_be");
        v.remove("email_to_be");
        return ok(new JsonObject());
    }

    /** The OTP sent to an account's verifier gives a swap token and that account's open id. */
    private static synchronized StandInServer.Reply verifySwapOtp(StandInServer.Request r) {
        Map<String, String> f = r.params();
        String recipient = recipient(f);
        String owner = recipient == null ? null : ownerOf(recipient);
        if (owner == null) return error("error_no_binding_found");
        if (!useOtp(recipient, f.get("otp"))) return error("error_verify_otp");
        String openId = accounts.get(owner).get("open_id").getAsString();
        swaps.put(openId, owner);
        JsonObject o = new JsonObject();
        o.addProperty("swap_token", newToken());
        o.addProperty("open_id", openId);
        return ok(o);
    }

    /**
     * A signed-in session and a verified swap's open id give a new session of the swapped-to account, which the
     * session's platform account logs into from then on.
     */
    private static synchronized StandInServer.Reply exchangeSession(StandInServer.Request r) {
        Map<String, String> f = r.params();
        String account = account(f);
        if (account == null) return error("error_token");
        String owner = swaps.remove(f.getOrDefault("open_id", ""));
        if (owner == null) return error("error_account_not_swapped");
        AccountEndpoints.swap(account, accounts.get(owner));
        return ok(AccountEndpoints.reissue(accounts.get(owner)).deepCopy());
    }
}
