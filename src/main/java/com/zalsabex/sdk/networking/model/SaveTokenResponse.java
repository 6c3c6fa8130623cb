/*
 * Gson-mapped response whose "result" field is decoded into a ResultCode by ResultCodeAdapter.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.ResultCodeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class SaveTokenResponse extends BaseResponse {
    @JsonAdapter(ResultCodeAdapter.class)
    @SerializedName("result")
    private ResultCode result;

    public ResultCode getResult() {
        return this.result;
    }

    /**
     * True for every code other than SUCCESS, including a null result when the field is absent.
     */
    public boolean hasFailed() {
        return getResult() != ResultCode.SUCCESS;
    }
}
