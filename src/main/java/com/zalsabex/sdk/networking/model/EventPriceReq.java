/*
 * Builds the form fields for an event price query: credentials, app, server and role ids,
 * platform, app version, a formatted locale, the fixed channel 201069, and the username argument
 * sent as region. The locale comes from the user info when set; otherwise it is LocaleUtils'
 * default for the given context, so context is read only in that fallback. A copy without the
 * access token is logged at debug level.
 */
package com.zalsabex.sdk.networking.model;

import android.content.Context;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.helper.LocaleUtils;
import com.zalsabex.sdk.helper.Logger;
import com.ixtefen.pay.android.PaymentItem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EventPriceReq extends BaseReq {

    public static Map buildPriceParams(Context context, PaymentItem item, String username) {
        Map params = new HashMap();

        params.put("access_token", item.getUserInfo().getAccessToken());
        params.put("open_id", item.getUserInfo().getOpenId());
        params.put("app_id", item.getUserInfo().getAppId());
        params.put("client_type", String.valueOf(2));
        params.put("app_server_id", String.valueOf(item.getUserInfo().getAppServerId()));
        params.put("app_role_id", String.valueOf(item.getUserInfo().getAppRoleId()));
        params.put("platform", String.valueOf(item.getUserInfo().getPlatform()));
        params.put("source", SdkFacade.getAppVersionCode().toString());
        Locale locale = item.getUserInfo().getLocale();
        // Both branches format through LocaleUtils.format, so "locale" is set either way.
        if (locale != null) {
            final String tmpLocale = LocaleUtils.format(locale);
            params.put("locale", tmpLocale);
        } else {
            final Locale l = LocaleUtils.getDefaultLocale(context);
            final String tmpLocale = LocaleUtils.format(l);
            params.put("locale", tmpLocale);
        }

        params.put("for_channel_id", String.valueOf(201069));
        params.put("region", username);

        // Keep the access token out of the log
        Map loggedParams = new HashMap(params);
        loggedParams.remove("access_token");
        String pricingData = loggedParams.toString();
        Logger.debug("EventPrice Get Request Data %s", pricingData);

        return params;
    }
}
