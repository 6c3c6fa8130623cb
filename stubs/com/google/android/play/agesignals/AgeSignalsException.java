// Stand-in for Google Play's Age Signals API: a failed check and its error code.
package com.google.android.play.agesignals;

public class AgeSignalsException extends Exception {
    private final int errorCode;

    public AgeSignalsException(int errorCode) {
        super("Age Signals error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
