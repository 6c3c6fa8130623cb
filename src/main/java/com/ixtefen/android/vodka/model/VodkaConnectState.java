/*
 * Connection states paired with fixed integers from getValue; the numbers skip values, e.g.
 * CONNECTED is 3.
 */
package com.ixtefen.android.vodka.model;

public enum VodkaConnectState {
    CHECKING(1),
    CONNECTED(3),
    DISCONNECTED(4),
    FAILED(6),;
    private final int value;

    VodkaConnectState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
