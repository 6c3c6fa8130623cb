/*
 * Builds the string-valued parameter map for a test-channel purchase commit. It draws on the
 * access token, the session's open id and app key, the app id and package name, and the caller's
 * server, role and item ids.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.helper.AccountUtils;

import token.AccessToken2;

import java.util.HashMap;
import java.util.Map;

public class TestChannelCommitReq extends BaseReq {
    public static Map buildParams(int appServerId, int appRoleId, String itemId, Session session, AccessToken2 token) {
        HashMap hashMap = new HashMap();
        hashMap.put("access_token", token.getToken());
        hashMap.put("open_id", session.getOpenId());
        hashMap.put("platform", String.valueOf(session.getAppKey()));
        hashMap.put("app_id", String.valueOf(AccountUtils.getAppId(SdkFacade.getAppContext())));
        hashMap.put("app_role_id", String.valueOf(appRoleId));
        // client_type, receipt and transaction_id are fixed constants rather than per-purchase
        // values.
        hashMap.put("client_type", String.valueOf(2));
        hashMap.put("app_server_id", String.valueOf(appServerId));
        // A null itemId becomes the string "null" through String.valueOf.
        hashMap.put("item_id", String.valueOf(itemId));
        hashMap.put("bundle_id", SdkFacade.getAppContext().getPackageName());
        hashMap.put("receipt", "dummyChannel");
        hashMap.put("transaction_id", "999999");
        return hashMap;
    }
}
