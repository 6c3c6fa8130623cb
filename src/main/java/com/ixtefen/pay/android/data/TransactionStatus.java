/*
 * Six transaction lifecycle states, each tied to a fixed integer code from 6001 to 6006 that
 * getValue returns.
 */
package com.ixtefen.pay.android.data;

public enum TransactionStatus {
    CREATED(6001),
    OPENING(6002),
    OPENED(6003),
    PROCESSED(6004),
    CLOSED(6005),
    CLOSED_WITH_ERROR(6006);

    private final int value;

    TransactionStatus(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
