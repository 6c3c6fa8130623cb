/*
 * Builds the string parameter map for an app items request from a PaymentRequest's params. It adds
 * the token, a normalized locale, the app and buyer ids, the SDK system version, the platform, the
 * server and role ids, and optionally a comma-joined list of app item ids. The map is logged at
 * debug level and returned to the caller.
 */
package com.zalsabex.sdk.networking.model;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zalsabex.sdk.PlatformSdk;
import com.ixtefen.pay.android.PaymentRequest;

import util.DefaultRegion;
import com.zalsabex.sdk.helper.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppItemsReq extends BaseReq {
    @NonNull
    public static Map<String, String> toParams(Context context, PaymentRequest request) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", request.getParams().getToken());
        // When the request has no locale, the device default from DefaultRegion is used, so an
        // explicit locale always takes precedence.
        final String locale = request.getParams().getLocale() != null ? request.getParams().getLocale() : DefaultRegion.getDefaultLocale(context);
        String normalizedLocale = DefaultRegion.normalizeLocale(locale);
        params.put("locale", normalizedLocale);
        params.put("app_id", request.getParams().getAppId());
        params.put("open_id", request.getParams().getBuyerId());
        params.put("source", PlatformSdk.getSystemVersion().toString());
        params.put("platform", String.valueOf(request.getParams().getPlatform()));
        // client_type is a fixed value and does not depend on the request.
        params.put("client_type", String.valueOf(2));
        params.put("app_server_id", String.valueOf(request.getParams().getAppServerId()));
        params.put("app_role_id", String.valueOf(request.getParams().getRoleId()));
        List<String> appItemIds = request.getParams().getAppItemIds();
        // The key is left out when the list is null or empty; for example, ["a","b"] becomes
        // "a,b".
        if (appItemIds != null && !appItemIds.isEmpty()) {
            params.put("for_app_item_ids", TextUtils.join(",", appItemIds));
        }

        Logger.debug("Channel Get Request Data %s", params.toString());

        return params;
    }
}
