/*
 * Builds the TransactionInfo for both outcomes of a payment flow.
 */
package auth;

import com.ixtefen.pay.android.ErrorCode2;
import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;

import java.util.Map;

/** The outcome of a payment flow as its TransactionInfo. */
public class ResultBuilder {
    public static TransactionInfo success(Object request, Map<String, String> extras) {
        // Success carries the SUCCESS code, no message and the caller's extras exactly as given.
        return new TransactionInfo(TransactionStatus.PROCESSED, ErrorCode2.SUCCESS.getValue(), null, extras);
    }

    public static TransactionInfo error(Object request, ErrorCode2 error, String message) {
        // An error carries the given code's value and message, with no extras.
        return new TransactionInfo(TransactionStatus.CLOSED_WITH_ERROR, error.getValue(), message, null);
    }
}
