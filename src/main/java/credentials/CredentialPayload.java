package credentials;

import java.util.HashMap;
import java.util.Map;

/**
 * The body of a platform token exchange made with an open id.
 */
public final class CredentialPayload {
    private CredentialPayload() {
    }

    public static Map<String, Object> build(String openId, String accessToken, String loginScenario) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("open_id", openId);
        payload.put("vk_access_token", accessToken);
        payload.put("login_scenario", loginScenario);
        return payload;
    }
}
