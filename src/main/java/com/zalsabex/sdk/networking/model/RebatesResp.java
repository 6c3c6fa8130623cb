/*
 * Parses a response string into an error code and, only when that code equals success, into the
 * list of rebate options.
 */
package com.zalsabex.sdk.networking.model;

import com.ixtefen.pay.android.ErrorCode2;
import com.ixtefen.pay.android.ndk.RebateOptionItem;

import java.util.List;

public class RebatesResp extends BaseResp {
    private List<RebateOptionItem> rebates;

    public static RebatesResp parse(String str) {
        RebatesResp GetRebatesResponse = new RebatesResp();
        if (str == null) {
            GetRebatesResponse.errorCode = ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.getCode();
        } else if ((GetRebatesResponse.errorCode = GetRebatesResponse.parseErrorCode(str)) == ErrorCode2.SUCCESS.getCode().intValue()) {
            GetRebatesResponse.rebates = RebateOptionItem.fromJsonString(str);
        }
        return GetRebatesResponse;
    }

    public List getRebates() {
        return this.rebates;
    }
}
