/*
 * Splits a batch of payment-library purchase results into two Gson-annotated arrays and flattens
 * each entry. An entry goes to pendingResults when its status is SKIPPED and to results otherwise.
 * Each entry is copied into a Result, which keeps the message, the status as an int, and the item
 * fields when an item is present.
 */
package com.ixtefen.sdkunity;

import com.ixtefen.pay.android.PurchaseCallback.PurchaseResult;
import com.ixtefen.pay.android.PurchaseCallback.ResultStatus;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ScanGoogleInAppPurchaseInventoryResult {
    @SerializedName("results")
    public Result[] results;

    @SerializedName("pendingResults")
    public Result[] pendingResults;

    /**
     * A null input sets both arrays to null rather than to empty arrays, while an empty input
     * gives two zero-length arrays. Elements are not null-checked, so a null element throws
     * NullPointerException when its status is read.
     */
    public void Copy(PurchaseResult[] purchaseResults){
        if (purchaseResults == null)
        {
            results = null;
            pendingResults = null;
            return;
        }

        List<Result> resultList = new ArrayList<>();
        List<Result> pendingResultList = new ArrayList<>();
        for (PurchaseResult purchaseResult: purchaseResults){
            // Input order is kept within each list. For example, inputs [A (SKIPPED), B (any other
            // status), C (SKIPPED)] give results [B] and pendingResults [A, C].
            if(purchaseResult.status == ResultStatus.SKIPPED)
            {
                Result pendingResult = new Result();
                pendingResult.Copy(purchaseResult);
                pendingResultList.add(pendingResult);
            }
            else
            {
                Result result = new Result();
                result.Copy(purchaseResult);
                resultList.add(result);
            }
        }

        results = resultList.toArray(new Result[0]);
        pendingResults = pendingResultList.toArray(new Result[0]);

    }

    public static class Result{
        @SerializedName("item")
        public ItemInfo item;
        @SerializedName("error")
        public String error;
        @SerializedName("consumeResult")
        public int consumeResult;

        public void Copy(PurchaseResult purchaseResult){
            error = purchaseResult.message;
            // The status is stored as its enum ordinal, so the number the receiver sees depends on
            // the declaration order of ResultStatus. Reordering that enum changes the values sent.
            consumeResult = purchaseResult.status.ordinal();
            // Without item info, item stays at its default null, because Copy is only called on a
            // freshly created Result.
            if (purchaseResult.itemInfo != null){
                item = new ItemInfo();
                item.isPromotion = purchaseResult.itemInfo.isPromotion();
                item.itemName = purchaseResult.itemInfo.getItemName();
                item.amount = purchaseResult.itemInfo.getAmount();
                item.itemSku = purchaseResult.itemInfo.getItemSku();
            }
        }

        public static class ItemInfo{
            @SerializedName("amount")
            public int amount;
            @SerializedName("isPromotion")
            public boolean isPromotion;
            @SerializedName("itemSku")
            public String itemSku;
            @SerializedName("itemName")
            public String itemName;
        }
    }
}
