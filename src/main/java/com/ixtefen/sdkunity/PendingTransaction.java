/*
 * One pending transaction: its id, the product ids it holds, and its server and role.
 */
package com.ixtefen.sdkunity;

public class PendingTransaction {
    public String id;
    public String[] productIds;
    public int serverId;
    public int roleId;
}
