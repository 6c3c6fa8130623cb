/*
 * A plain holder of two byte counts, kept as longs so that sizes above 2 GB fit.
 */
package com.soldanor.freefireth;

/**
 * Free and total bytes of a storage device.
 */
public class StorageDeviceSpace {
    public long Free;
    public long Total;
}
