/*
 * Builds the form fields that cancel an event purchase. They come from the payment item's user
 * info plus the item, event and event transaction ids. All fields except the access token are
 * logged at debug level, and for_channel_id is the fixed value 201069.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.helper.Logger;
import com.ixtefen.pay.android.PaymentItem;

import java.util.HashMap;
import java.util.Map;

public class EventCancelReq extends BaseReq {
    public static Map buildCancelParams(PaymentItem item, String itemId, String eventId, String event_txn_id) {
        Map params = new HashMap();

        // Each value is read through item.getUserInfo(), so item and its user info must be
        // non-null.
        params.put("access_token", item.getUserInfo().getAccessToken());
        params.put("app_id", item.getUserInfo().getAppId());
        params.put("client_type", String.valueOf(2));
        params.put("app_server_id", String.valueOf(item.getUserInfo().getAppServerId()));
        params.put("app_role_id", String.valueOf(item.getUserInfo().getAppRoleId()));
        params.put("source", SdkFacade.getAppVersionCode().toString());
        params.put("open_id", item.getUserInfo().getOpenId());

        params.put("item_id", itemId);
        params.put("event_id", eventId);
        params.put("for_channel_id", String.valueOf(201069));
        params.put("event_txn_id", event_txn_id);

        // Keep the access token out of the log
        Map loggedParams = new HashMap(params);
        loggedParams.remove("access_token");
        String pricingData = loggedParams.toString();
        Logger.debug("EventInit Post Request Data %s", pricingData);

        return params;
    }
}
