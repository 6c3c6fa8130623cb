/*
 * Reads an event-cancel response: the error code from matching the whole body text, then the
 * "result" field from its JSON. A null body gives NETWORK_RESPONSE_PARSE_FAIL. A body that is not
 * JSON keeps the text-based error code and leaves resultCode at 0.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.helper.Logger;
import com.ixtefen.pay.android.ErrorCode2;

import org.json.JSONException;
import org.json.JSONObject;

public class EventCancelResp extends BaseResp {

    public static EventCancelResp parseCancelResponse(String response) {
        EventCancelResp resp = new EventCancelResp();
        if (response == null) {
            resp.errorCode = ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.getCode();
            return resp;
        }
        resp.errorCode = resp.parseErrorCode(response);
        try {
            JSONObject json = new JSONObject(response);
            resp.resultCode = resp.parseResultCode(json);
        }catch (JSONException e) {
            Logger.error(e);
            return resp;
        }
        return resp;
    }
}
