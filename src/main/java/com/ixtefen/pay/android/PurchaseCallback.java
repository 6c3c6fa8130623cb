/*
 * Defines how purchase outcomes reach callers: onResult receives a list of PurchaseResult, each
 * made by one of three factories that fix its status. isSuccess is true only for SUCCEED. message
 * holds the error text for failures, the skip reason as a decimal string for skips (2 becomes
 * "2"), and null for successes.
 */
package com.ixtefen.pay.android;

import com.ixtefen.pay.android.data.GoogleIapItemInfo;

import java.util.List;

public interface PurchaseCallback {
    enum ResultStatus {
        SUCCEED,
        FAILED,
        SKIPPED
    }

    class PurchaseResult {
        public final boolean isSuccess;
        public final String message;
        public final GoogleIapItemInfo itemInfo;
        public final ResultStatus status;

        /**
         * Private, so the three factories are the only way to build a result.
         */
        private PurchaseResult(ResultStatus status, GoogleIapItemInfo item, String errorMsg) {
            this.isSuccess = status == ResultStatus.SUCCEED;
            this.message = errorMsg;
            this.itemInfo = item;
            this.status = status;
        }

        public static PurchaseResult failed(GoogleIapItemInfo item, String errorMsg) {
            return new PurchaseResult(ResultStatus.FAILED, item, errorMsg);
        }

        public static PurchaseResult skipped(GoogleIapItemInfo item, int skipReason) {
            return new PurchaseResult(ResultStatus.SKIPPED, item, String.valueOf(skipReason));
        }

        public static PurchaseResult succeeded(GoogleIapItemInfo item) {
            return new PurchaseResult(ResultStatus.SUCCEED, item, null);
        }
    }

    void onResult(List<PurchaseResult> results);
}
