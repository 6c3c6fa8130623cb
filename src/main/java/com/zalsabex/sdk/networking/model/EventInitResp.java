/*
 * Reads an event-init response into an error code from the body text, the JSON "result" and the
 * event transaction id. A null body yields NETWORK_RESPONSE_PARSE_FAIL. A body that is not JSON
 * keeps the text error code, resultCode 0 and an empty event_txn_id.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.helper.Logger;
import com.ixtefen.pay.android.ErrorCode2;

import org.json.JSONException;
import org.json.JSONObject;

public class EventInitResp extends BaseResp {

    public String event_txn_id = "";

    public static EventInitResp parseInitResponse(String response) {
        EventInitResp resp = new EventInitResp();
        if (response == null) {
            resp.errorCode = ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.getCode();
            return resp;
        }
        resp.errorCode = resp.parseErrorCode(response);
        try {
            JSONObject json = new JSONObject(response);
            resp.resultCode = resp.parseResultCode(json);
            // optString with no default returns "" when the key is missing.
            resp.event_txn_id = json.optString("event_txn_id");
        }catch (JSONException e) {
            Logger.error(e);
            return resp;
        }
        return resp;
    }
}
