/*
 * Builds the form fields that commit a store purchase to the server. They hold session credentials
 * when a session is active, fixed client fields, and the purchase's JSON, quantity and signature.
 * For the first SKU they add the region, currency and local price cached under the given channel.
 * The result is a raw HashMap of string keys to string values.
 */
package com.zalsabex.sdk.networking.model;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.cache.PurchaseCommitCache;
import com.ixtefen.pay.android.data.UserTransactionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommitReq extends BaseReq {

    public static Map buildCommitParams(Purchase purchase,
                                        int serverId,
                                        int roleId,
                                        String channelId) {
        Map params = new HashMap<>();

        Session session = Session.getActiveSession();
        // Without an active session both access_token and open_id are left out; a session with no
        // token still sends open_id.
        if (session != null) {
            if (session.getAccessToken() != null) {
                params.put("access_token", session.getAccessToken().getToken());
            }
            params.put("open_id", session.getOpenId());
        }

        // client_type is set to "2" and flag to "1" whatever the input.
        params.put("client_type", String.valueOf(2));
        params.put("app_server_id", String.valueOf(serverId));
        params.put("app_role_id", String.valueOf(roleId));
        params.put("purchase_data", purchase.getOriginalJson());
        params.put("quantity", String.valueOf(purchase.getQuantity()));
        params.put("data_signature", purchase.getSignature());
        params.put("flag", "1");

        // Attach the user's region and local price of the first SKU
        ArrayList purchases = purchase.getSkus();
        // Only the first SKU's cached info is sent; a purchase with no SKUs sends none of the
        // region or price fields.
        if (!purchases.isEmpty()) {
            String skuId = (String) purchases.get(0);
            UserTransactionInfo txnRawData = PurchaseCommitCache.getTransactionInfo(channelId, skuId);

            params.put("user_region", txnRawData.region);
            params.put("display_local_currency", txnRawData.currency);

            long alPrice = txnRawData.priceAmount;
            // A negative cached amount leaves out display_local_currency_amount, while region and
            // currency are still sent.
            if (alPrice >= 0) {
                params.put("display_local_currency_amount", String.valueOf(alPrice));
            }
        }
        return params;
    }
}
