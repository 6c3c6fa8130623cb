/*
 * Builds the flat string-valued parameter map for a payment eligibility request from the caller's
 * token identity, the user's region, the store product's currency code and SKU, and the app id,
 * plus fixed client and channel values. The optional top-up limit and the guest uid are added only
 * when they apply.
 */
package com.ixtefen.pay.android.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.helper.AccountUtils;
import com.ixtefen.pay.android.PaymentItem;

import token.AccessToken2;

import java.util.HashMap;
import java.util.Map;

public class PaymentEligibilityReqParams {

    public static Map buildRequestParams(@NonNull AccessToken2 globalMeta, @NonNull String userRegion, @Nullable Integer
            topupLimit, @NonNull SkuDetails skuDetails, PaymentItem item) {

        final String accessToken = globalMeta.getToken();
        final String openId = globalMeta.getOpenId();
        final int platform = globalMeta.getPlatform();
        Map params = new HashMap();
        params.put("access_token", accessToken);
        params.put("open_id", openId);
        // Every value is put as a string, so numeric fields such as platform are converted first.
        params.put("platform", String.valueOf(platform));
        params.put("user_region", userRegion);
        params.put("local_currency", skuDetails.getPriceCurrencyCode());
        params.put("app_id", String.valueOf(AccountUtils.getAppId(SdkFacade.getAppContext())));
        params.put("client_type", String.valueOf(2));
        params.put("channel_id", String.valueOf(201069));
        params.put("item_id", skuDetails.getSku());
        // A null limit leaves the key out entirely rather than sending an empty value.
        if (topupLimit != null) {
            params.put("topup_limit", topupLimit.toString());
        }

        // guest users also send their uid
        Session session = Session.getActiveSession();
        // The active session is dereferenced without a null check, so one must already exist when
        // this is called.
        if (session.getUserType() == Session.UserType.GUEST) {
            params.put("uid", SdkFacade.getCachedSessionId());
        }

        return params;
    }

}
