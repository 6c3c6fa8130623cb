/*
 * Turns a raw response string into a LessIsMoreEventsResp holding an error code, a result code,
 * the parsed events, a version and the raw text. The error code is read from the string itself,
 * and the other fields come from a JSONObject built from it.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.helper.Logger;
import com.ixtefen.pay.android.ErrorCode2;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LessIsMoreEventsResp extends BaseResp {
    public String response = "";
    public List<LessIsMoreEvent> events;
    public String version = "";

    public static LessIsMoreEventsResp parse(String str) {
        LessIsMoreEventsResp lessIsMoreEventsResp = new LessIsMoreEventsResp();
        // A null string sets only the parse-fail error code, so events stays null and version and
        // response stay "".
        if (str == null) {
            lessIsMoreEventsResp.errorCode = ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.getCode();
        } else {
            lessIsMoreEventsResp.errorCode = lessIsMoreEventsResp.parseErrorCode(str);
            try {
                JSONObject jSONObject = new JSONObject(str);
                lessIsMoreEventsResp.resultCode = lessIsMoreEventsResp.parseResultCode(jSONObject);
                lessIsMoreEventsResp.events = LessIsMoreEvent.parseEvents(jSONObject.optJSONArray("events"));
                lessIsMoreEventsResp.version = jSONObject.optString("version");
                // Assigned last, so response stays "" whenever a JSONException is thrown above.
                lessIsMoreEventsResp.response = str;
            } catch (JSONException e) {
                Logger.exception(e);
            }
        }
        return lessIsMoreEventsResp;
    }
}
