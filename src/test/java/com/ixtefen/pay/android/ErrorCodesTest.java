/*
 * Checks that ErrorCode2 and ResultCode map numbers to constants and back, and how unknown numbers
 * fall back. Also checks which error codes count as retryable and how an error string in a
 * response becomes a code.
 */
package com.ixtefen.pay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.GetOTPResponse;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import org.junit.Test;

public class ErrorCodesTest {

    @Test
    public void errorCodesAreLookedUpByNumber() {
        // A server "result" of 0 is compared with SUCCESS's code.
        assertEquals(0, ErrorCode2.SUCCESS.getValue());
        Set<Integer> codes = new HashSet<>();
        for (ErrorCode2 error : ErrorCode2.values()) {
            // HashSet.add returns false on a repeat, so a code shared by two constants fails with
            // the second constant's name.
            assertTrue(error.name(), codes.add(error.getCode()));
            assertEquals(error, ErrorCode2.fromCode(error.getCode()));
        }
        // Numbers with no constant, negative or large, fall back to UNKNOWN_ERROR instead of
        // throwing.
        assertEquals(ErrorCode2.UNKNOWN_ERROR, ErrorCode2.fromCode(-1));
        assertEquals(ErrorCode2.UNKNOWN_ERROR, ErrorCode2.fromCode(4500));
    }

    @Test
    public void aConnectionFailureInAResponseIsNoSuccess() throws Exception {
        // The cast makes both sides primitive, so the numeric assertEquals overload is chosen.
        assertEquals((int) ErrorCode2.NETWORK_CONNECTION_EXCEPTION.getCode(),
                GetOTPResponse.parse(new JSONObject("{\"error\":\"ssl_failure\"}")).getErrorCode());
    }

    @Test
    public void onlyTokenErrorsStartARetry() {
        assertTrue(ErrorCode2.isRetryable(ErrorCode2.GOP_ERROR_TOKEN.getCode()));
        assertTrue(ErrorCode2.isRetryable(ErrorCode2.ERROR_TOKEN_SESSION.getCode()));
        // Offline, the session is closed with NETWORK_EXCEPTION and reported, not retried.
        assertFalse(ErrorCode2.isRetryable(ErrorCode2.NETWORK_EXCEPTION.getCode()));
        assertFalse(ErrorCode2.isRetryable(ErrorCode2.SUCCESS.getCode()));
    }

    @Test
    public void resultCodesAreLookedUpByNumber() {
        assertEquals(0, ResultCode.SUCCESS.getCode());
        for (ResultCode result : ResultCode.values()) {
            assertEquals(result, ResultCode.fromCode(result.getCode()));
            // describe gives the constant's name for a known code and "result N" for an unknown
            // one, as 9999 shows below.
            assertEquals(result.name(), ResultCode.describe(result.getCode()));
        }
        // A code the server does not define cannot be read as any result.
        assertEquals(ResultCode.ERR_PARSE, ResultCode.fromCode(9999));
        assertEquals("result 9999", ResultCode.describe(9999));
    }
}
