/*
 * Pending transactions for Unity: a result code, an error message and the transactions.
 */
package com.ixtefen.sdkunity;

public class ObtainPendingTransactionsResult {
    public int result;
    public String errorMessage;
    public PendingTransaction[] transactions;
}
