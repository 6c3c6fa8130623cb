/*
 * Holds the latest UserInfo. setUserInfo replaces it with a new immutable snapshot, and
 * getUserInfo returns null until the first set.
 */
package com.ixtefen.pay.android.data;

public final class UserInfoRecord {
    private volatile UserInfo userInfo = null;

    public synchronized UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * cpOauthId is stored as the snapshot's openId. Callers already holding an earlier snapshot
     * keep its old values.
     */
    public synchronized void setUserInfo(String cpOauthId, int serverId, int roleId) {
        this.userInfo = new UserInfo(cpOauthId, serverId, roleId);
    }

    public static final class UserInfo {
        public final String openId;
        public final int serverId;
        public final int roleId;

        public UserInfo(String openId, int serverId, int roleId) {
            this.openId = openId;
            this.serverId = serverId;
            this.roleId = roleId;
        }
    }
}
