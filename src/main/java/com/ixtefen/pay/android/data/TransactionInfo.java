package com.ixtefen.pay.android.data;

import android.os.Bundle;

import config.AudioReportConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The outcome of one payment, read from the result extras (app_point_amount, txn_id, item_name,
 * item_icon, rebate_card_id, remaining_days, quantity).
 */
public class TransactionInfo {
    private final TransactionStatus transactionStatus;
    private final int errorCode;
    private final String transactionError;
    private final Bundle extras;

    public TransactionInfo(TransactionStatus transactionStatus, int errorCode, String transactionError, Bundle extras) {
        this.transactionStatus = transactionStatus;
        this.errorCode = errorCode;
        this.transactionError = transactionError;
        this.extras = extras == null ? new Bundle() : extras;
    }

    public TransactionStatus getTransactionStatus() { return transactionStatus; }
    public int getErrorCode() { return errorCode; }
    public String getTransactionError() { return transactionError; }

    public AudioReportConfig.Result getResultCode() {
        return transactionStatus == TransactionStatus.PROCESSED ? AudioReportConfig.Result.SUCCESS : AudioReportConfig.Result.ERROR;
    }

    public String getTransactionId() { return extras.getString("txn_id"); }
    public String getItemName() { return extras.getString("item_name"); }
    public String getIconUrl() { return extras.getString("item_icon"); }
    public int getAppPoints() { return extras.getInt("app_point_amount"); }
    public long getRebateId() { return extras.getLong("rebate_card_id"); }
    public int getRemainingDays() { return extras.getInt("remaining_days"); }
    public int getQuantity() { return extras.getInt("quantity"); }

    public Map<String, String> getExtras() {
        Map<String, String> map = new HashMap<>();
        for (String key : extras.keySet()) {
            map.put(key, String.valueOf(extras.get(key)));
        }
        return map;
    }
}
