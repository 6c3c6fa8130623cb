/*
 * Builds the string parameter map for a channel lookup from a PaymentItem's params. It adds the
 * token, a formatted locale, the app and buyer ids, the app version code, the platform, the server
 * and role ids, and up to three optional comma-joined id lists. A copy without the token is logged
 * at debug level, and the full map is returned.
 */
package com.zalsabex.sdk.networking.model;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.helper.LocaleUtils;
import com.ixtefen.pay.android.PaymentItem;
import com.zalsabex.sdk.helper.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelsReq extends BaseReq {
    @NonNull
    public static Map<String, String> toParams(Context context, PaymentItem request) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", request.getParams().getToken());
        // A null request locale falls back to the LocaleUtils device default before formatting.
        final String normalizedLocale = LocaleUtils.format(request.getParams().getLocale() != null ? request.getParams().getLocale() : LocaleUtils.getDefaultLocale(context));
        params.put("locale", normalizedLocale);
        params.put("app_id", request.getParams().getAppId());
        params.put("open_id", request.getParams().getBuyerId());
        params.put("source", SdkFacade.getAppVersionCode().toString());
        params.put("platform", String.valueOf(request.getParams().getPlatform()));
        params.put("client_type", String.valueOf(2));
        params.put("app_server_id", String.valueOf(request.getParams().getAppServerId()));
        params.put("app_role_id", String.valueOf(request.getParams().getRoleId()));
        List<String> itemIds = request.getParams().getItemIds();
        // Each id list adds its key only when it is non-null and non-empty; for example, item ids
        // ["a","b"] give for_item_ids "a,b", and an empty list sends no key.
        if (itemIds != null && !itemIds.isEmpty()) {
            params.put("for_item_ids", TextUtils.join(",", itemIds));
        }
        List<String> rebateIds = request.getParams().getRebateIds();
        if (rebateIds != null && !rebateIds.isEmpty()) {
            params.put("for_rebate_ids", TextUtils.join(",", rebateIds));
        }
        List<String> appItemIds = request.getParams().getAppItemIds();
        if (appItemIds != null && !appItemIds.isEmpty()) {
            params.put("for_app_item_ids", TextUtils.join(",", appItemIds));
        }

        // The token is removed from a copy, so the debug log leaves it out while the returned map
        // still carries it.
        HashMap<String, String> logParams = new HashMap<String, String>(params);
        logParams.remove("access_token");
        Logger.debug("Channel Get Request Data %s", logParams.toString());

        return params;
    }
}
