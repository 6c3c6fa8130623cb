/*
 * Reads a purchase-commit response into item details, transaction id, app points, a free-item flag
 * and optional rebate card data. Unlike the other responses here, it checks only the "result"
 * code, not the error text. hasFailed compares that code with ResultCode.SUCCESS. A field missing
 * from the JSON keeps its default of "", 0 or false.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.networking.ResultCode;

import org.json.JSONException;
import org.json.JSONObject;

public class CommitResp extends BaseResp {

    /**
     * These defaults remain when a key is missing and when parsing fails entirely.
     */
    private String itemName = "";
    private String itemIconUrl = "";
    private long rebateCardId = 0;
    private String currentCommitTxnId = "";
    private int remainingDays = 0;
    private int appPointAmount = 0;
    private boolean isFreeItem = false;

    public static CommitResp parseCommitResponse(String response) {
        CommitResp commitResp = new CommitResp();
        // Parse response
        JSONObject rsp;
        try {
            // A body that is not valid JSON throws here; the result becomes ERR_PARSE and every
            // other field keeps its default.
            rsp = new JSONObject(response);
        } catch (JSONException e) {
            Logger.error(e);
            commitResp.resultCode = ResultCode.ERR_PARSE.getCode();
            return commitResp;
        }

        // Parse result code
        commitResp.resultCode = commitResp.parseResultCode(rsp);

        // Item name
        commitResp.itemName = rsp.optString("item_name", "");

        // Icon url
        commitResp.itemIconUrl = rsp.optString("item_icon", "");

        // txn_id
        commitResp.currentCommitTxnId = rsp.optString("txn_id", "");

        commitResp.appPointAmount = rsp.optInt("app_point_amount", 0);

        commitResp.isFreeItem = rsp.optBoolean("is_free_item", false);

        // Without a "rebate_card" object, rebateCardId and remainingDays stay 0.
        JSONObject rebateCard = rsp.optJSONObject("rebate_card");
        if (rebateCard != null) {
            commitResp.rebateCardId = rebateCard.optLong("rebate_card_id", 0);
            commitResp.remainingDays = rebateCard.optInt("remaining_days", 0);
        }

        return commitResp;
    }

    public int getAppPointAmount() {
        return appPointAmount;
    }

    public String getCurrentCommitTxnId() {
        return currentCommitTxnId;
    }

    public String getItemIconUrl() {
        return itemIconUrl;
    }

    public String getItemName() {
        return itemName;
    }

    /**
     * The text comes from ResultCode.describe, so the ERR_PARSE code set for a bad body is
     * described as well.
     */
    public String describeResult() {
        return ResultCode.describe(resultCode);
    }

    public long getRebateCardId() {
        return rebateCardId;
    }

    public int getRemainingDays() {
        return remainingDays;
    }

    public boolean hasFailed() {
        return resultCode != ResultCode.SUCCESS.getCode();
    }

    public boolean isFreeItem() {
        return isFreeItem;
    }
}
