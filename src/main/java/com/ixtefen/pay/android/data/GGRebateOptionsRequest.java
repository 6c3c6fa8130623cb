/*
 * Gathers the parameters of a rebate options request through its builder and turns them into a
 * flat string map with toMap. The builder fills one request instance and build returns it as is.
 * toMap reads the fields at call time, so it reflects every setter called before it.
 */
package com.ixtefen.pay.android.data;

import android.content.Context;
import android.text.TextUtils;

import com.zalsabex.sdk.helper.LocaleUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The rebates request for the denominations of a pricing list. */
public class GGRebateOptionsRequest {
    private String appId;
    private String userId;
    private String sessionId;
    private String accessToken;
    private String country;
    private Locale locale;
    private List<Long> denominationIds;
    private String channelId;

    public Map<String, String> toMap(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("uid", userId);
        params.put("session_id", sessionId);
        params.put("access_token", accessToken);
        // region and channel_id are sent only when set. An unset app_id, uid, session_id or
        // access_token still appears, with a null value, which a HashMap accepts.
        if (country != null) params.put("region", country);
        // Without a locale, the context's default one is used, so this parameter is always
        // present.
        params.put("locale", LocaleUtils.format(locale != null ? locale : LocaleUtils.getDefaultLocale(context)));
        // The ids are joined with commas, so [12, 34] gives "12,34". denominationIds must be set
        // before toMap is called, since join iterates it.
        params.put("for_rebate_ids", TextUtils.join(",", denominationIds));
        if (channelId != null) params.put("channel_id", channelId);
        return params;
    }

    public static class GGRebateOptionsRequestBuilder {
        private final GGRebateOptionsRequest request = new GGRebateOptionsRequest();

        public GGRebateOptionsRequestBuilder appId(String appId) { request.appId = appId; return this; }
        public GGRebateOptionsRequestBuilder userId(String userId) { request.userId = userId; return this; }
        public GGRebateOptionsRequestBuilder sessionId(String sessionId) { request.sessionId = sessionId; return this; }
        public GGRebateOptionsRequestBuilder accessToken(String accessToken) { request.accessToken = accessToken; return this; }
        public GGRebateOptionsRequestBuilder country(String country) { request.country = country; return this; }
        public GGRebateOptionsRequestBuilder locale(Locale locale) { request.locale = locale; return this; }
        public GGRebateOptionsRequestBuilder denominationIds(List<Long> ids) { request.denominationIds = ids; return this; }
        public GGRebateOptionsRequestBuilder channelId(String channelId) { request.channelId = channelId; return this; }

        public GGRebateOptionsRequest build() { return request; }
    }
}
