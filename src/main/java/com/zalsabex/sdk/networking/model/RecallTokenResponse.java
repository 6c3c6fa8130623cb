/*
 * Gson model of a response carrying a list of RecallToken entries on top of BaseResponse fields.
 */
package com.zalsabex.sdk.networking.model;

import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class RecallTokenResponse extends BaseResponse {

    @SerializedName("tokens")
    private List<RecallToken> tokens;

    public RecallTokenResponse() {
        // When the tokens key is absent, getTokens returns this immutable empty list instead of
        // null.
        tokens = Collections.emptyList();
    }

    public List<RecallToken> getTokens() {
        return tokens;
    }
}
