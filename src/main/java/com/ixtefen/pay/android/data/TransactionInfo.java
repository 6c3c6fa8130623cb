/*
 * Wraps a payment's status, error code and error text together with a string map of extras, and
 * reads typed values out of that map on demand.
 */
package com.ixtefen.pay.android.data;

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
    private final Map<String, String> extras;

    public TransactionInfo(TransactionStatus transactionStatus, int errorCode, String transactionError, Map<String, String> extras) {
        this.transactionStatus = transactionStatus;
        this.errorCode = errorCode;
        this.transactionError = transactionError;
        // A null map becomes an empty one, so the getters never see null; a map that is given is
        // kept itself, not copied.
        this.extras = extras == null ? new HashMap<>() : extras;
    }

    public TransactionStatus getTransactionStatus() { return transactionStatus; }
    public int getErrorCode() { return errorCode; }
    public String getTransactionError() { return transactionError; }

    public AudioReportConfig.Result getResultCode() {
        // Only PROCESSED counts as SUCCESS; every other status, including null, maps to ERROR.
        return transactionStatus == TransactionStatus.PROCESSED ? AudioReportConfig.Result.SUCCESS : AudioReportConfig.Result.ERROR;
    }

    public String getTransactionId() { return extras.get("txn_id"); }
    public String getItemName() { return extras.get("item_name"); }
    public String getIconUrl() { return extras.get("item_icon"); }
    /**
     * Numeric extras are parsed when read. A missing key gives 0, so no app_point_amount returns 0
     * while "120" returns 120; a non-numeric value throws NumberFormatException.
     */
    public int getAppPoints() { return Integer.parseInt(extras.getOrDefault("app_point_amount", "0")); }
    public long getRebateId() { return Long.parseLong(extras.getOrDefault("rebate_card_id", "0")); }
    public int getRemainingDays() { return Integer.parseInt(extras.getOrDefault("remaining_days", "0")); }
    public int getQuantity() { return Integer.parseInt(extras.getOrDefault("quantity", "0")); }

    public Map<String, String> getExtras() {
        return extras;
    }
}
