/*
 * Immutable parameters of one redeem call: the session token, the server and role ids, and the
 * rebate to redeem, all fixed at construction.
 */
package com.ixtefen.pay.android.data;

public class GGRedeemRequest {
    public final String token;
    public final int serverId;
    public final int roleId;
    public final long rebateId;

    public GGRedeemRequest(String token, int serverId, int roleId, long rebateId) {
        this.token = token;
        this.serverId = serverId;
        this.roleId = roleId;
        this.rebateId = rebateId;
    }
}
