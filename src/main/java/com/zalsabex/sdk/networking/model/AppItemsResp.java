package com.zalsabex.sdk.networking.model;

import androidx.annotation.NonNull;

import com.ixtefen.pay.android.ErrorCode2;
import com.ixtefen.pay.android.data.GGPaymentAppItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppItemsResp extends BaseResp {

    private List<GGPaymentAppItem> appItems;

    @NonNull
    public static AppItemsResp parse(String json) {
        // Always returns an object; failures are reported through errorCode, never thrown.
        AppItemsResp result = new AppItemsResp();
        if (json == null) {
            // A null body counts as a parse failure, not a network error.
            result.errorCode = ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.getCode();
            return result;
        }

        // A JSON body is read by its "error" field, so an empty error or item text that mentions
        // the word does not fail a success; other text is scanned whole. An error skips item
        // parsing.
        try {
            result.parseResponse(new JSONObject(json));
        } catch (JSONException e) {
            result.errorCode = result.parseErrorCode(json);
        }
        if (result.errorCode != ErrorCode2.SUCCESS.getCode()) {
            return result;
        }

        // Only reached on success; appItems stays null otherwise.
        result.appItems = GGPaymentAppItem.parseList(json);
        return result;
    }

    public List<GGPaymentAppItem> getAppItems() {
        return appItems;
    }

    public void setAppItems(List<GGPaymentAppItem> appItems) {
        this.appItems = appItems;
    }
}
