/*
 * Shared base for the friends plugins: none of them needs a login, and parseResult turns a JSON
 * reply into an ErrorCode2.
 */
package com.zalsabex.sdk.plugin.impl.friends;

import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.plugin.BasePlugin;
import com.ixtefen.pay.android.ErrorCode2;

import org.json.JSONObject;

public abstract class BaseFriendsPlugin<S, T> extends BasePlugin<S, T> {
    @Override
    public boolean requiresAuth() {
        return false;
    }

    /**
     * A null JSON object means the reply could not be parsed. Otherwise, if the JSON carries no
     * error, the result counts as SUCCESS.
     */
    protected ErrorCode2 parseResult(JSONObject object) {
        if (object == null) {
            return ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL;
        }
        ErrorCode2 error = AccountUtils.getErrorFromJson(object);
        return error == null ? ErrorCode2.SUCCESS : error;
    }
}
