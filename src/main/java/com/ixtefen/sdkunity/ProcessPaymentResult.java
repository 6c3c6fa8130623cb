/*
 * A payment's outcome flattened for Unity. Status and codes are ints, the item, points, rebate and
 * quantity are separate fields, and the raw extras map sits beside them.
 */
package com.ixtefen.sdkunity;

import java.util.Map;

public class ProcessPaymentResult {
    public int status;
    public int transactionStatus;
    public int resultCode;
    public int errorCode;
    public int quantity;
    public int appPoints;
    public int remainingDays;
    public long rebateId;
    public String errorMessage;
    public String transactionId;
    public String name;
    public String icon;
    public String transactionError;
    public Map<String, String> extras;
}
