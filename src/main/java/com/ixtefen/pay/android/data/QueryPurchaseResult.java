package com.ixtefen.pay.android.data;

import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.AccountIdentifiers;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.helper.AccountIdHelper;
import com.zalsabex.sdk.helper.Logger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class QueryPurchaseResult {
    /**
     * Restricts annotated ints to the six state constants below; with source retention it is only
     * a compile-time and lint check.
     */
    @IntDef({ACCOUNT_ID_STATE_MATCHED,
            ACCOUNT_ID_STATE_NO_LOGIN,
            ACCOUNT_ID_STATE_MD5_FAILED,
            ACCOUNT_ID_STATE_EMPTY,
            ACCOUNT_ID_STATE_NOT_MATCH,
            ACCOUNT_ID_STATE_DEFAULT})
    @Target({ElementType.METHOD,
            ElementType.TYPE,
            ElementType.LOCAL_VARIABLE,
            ElementType.PARAMETER,
            ElementType.FIELD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AccountIdentifierState {
    }
    /**
     * Accountid md5 = sdk's (md5 == google's Accountid)
     */
    public static final int ACCOUNT_ID_STATE_MATCHED = 0;
    /**
     * sdk's accountid is empty (no login)
     */
    public static final int ACCOUNT_ID_STATE_NO_LOGIN = 1;
    /**
     * md5 failed
     */
    public static final int ACCOUNT_ID_STATE_MD5_FAILED = 2;
    /**
     * google's accountid is empty
     */
    public static final int ACCOUNT_ID_STATE_EMPTY = 3;
    /**
     * accountid md5 != sdk's accountid
     */
    public static final int ACCOUNT_ID_STATE_NOT_MATCH = 4;
    /**
     * purchase has no account identifiers
     */
    public static final int ACCOUNT_ID_STATE_DEFAULT = 5;

    /**
     * Never null: it is an empty list from the no-argument constructor or from null input, and
     * otherwise an unmodifiable wrapper.
     */
    @NonNull
    public final List<Order> orders;

    public QueryPurchaseResult() {
        this.orders = Collections.emptyList();
    }

    /**
     * Returns "" when there is no session. Order reads that as not logged in, so the state
     * stays ACCOUNT_ID_STATE_NO_LOGIN.
     */
    private String getAccountIdHash() {
        Session session = Session.getActiveSession();
        // The hash input is the open id followed directly by the package name, with no separator;
        // a null result from AccountIdHelper.generate makes Order report
        // ACCOUNT_ID_STATE_MD5_FAILED.
        return session != null ? AccountIdHelper.generate(session.getOpenId() + SdkFacade.getAppContext().getPackageName()) : "";
    }

    /**
     * @param purchases raw purchase list
     */
    public QueryPurchaseResult(Set<Purchase> purchases) {
        // A null set is treated like an empty one, so the result holds an empty list rather than
        // failing.
        if (null == purchases) {
            purchases = Collections.emptySet();
        }
        List<Order> orders = new ArrayList<>(purchases.size());
        // Computed once per result, so every Order is compared against the same hash.
        String accountID = getAccountIdHash();
        for (Purchase purchase : purchases) {
            orders.add(new QueryPurchaseResult.Order(purchase, accountID));
        }
        this.orders = Collections.unmodifiableList(orders);
    }

    /**
     * Flattened, read-only view of one Purchase, plus the server id, role id and account-id check
     * derived from its account identifiers.
     */
    public static class Order {

        public final Integer serverId;
        public final boolean autoRenewing;
        public final boolean isAcknowledged;
        public final String purchaseToken;
        public final String signature;
        public final Integer roleId;
        public final int quantity;
        public final int purchaseState;
        public final String id;
        @NonNull
        public final List<String> productIds;
        public final long purchaseTime;
        @AccountIdentifierState
        public final int accountIDState;
        public final String accountID;

        public Order(Purchase purchase, String accountID) {
            this.id = purchase.getOrderId();
            this.productIds = purchase.getSkus();
            Integer cpRoleId = null;
            Integer cpServerId = null;
            int accountIDState = ACCOUNT_ID_STATE_DEFAULT;
            String accountIDInPurchase = null;
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            if (null != accountIdentifiers) {
                accountIDState = ACCOUNT_ID_STATE_NO_LOGIN;
                String profileId = accountIdentifiers.getObfuscatedProfileId();
                if (!TextUtils.isEmpty(profileId)) {
                    // profile ID has the form "serverId#roleId"
                    String[] ids = profileId.split("#", 2);
                    if (2 == ids.length) {
                        try {
                            // The server id is assigned before the role id is parsed, so "12#x"
                            // leaves serverId at 12 and roleId null.
                            cpServerId = Integer.parseInt(ids[0]);
                            cpRoleId = Integer.parseInt(ids[1]);
                        } catch (NumberFormatException e) {
                            Logger.error("Parse pofile ID failed");
                        }
                    }
                }
                // null and "" mean different things here: null is a failed hash, while "" is the
                // no-session value from getAccountIdHash.
                if (null == accountID) {
                    accountIDState = ACCOUNT_ID_STATE_MD5_FAILED;
                } else if (!"".equals(accountID)) {
                    if (TextUtils.isEmpty(accountIdentifiers.getObfuscatedAccountId())) {
                        accountIDState = ACCOUNT_ID_STATE_EMPTY;
                    } else {
                        // On a match, accountID holds the local hash; on a mismatch it holds the
                        // purchase's value. In every other state it stays null.
                        if (TextUtils.equals(accountID, accountIdentifiers.getObfuscatedAccountId())) {
                            accountIDState = ACCOUNT_ID_STATE_MATCHED;
                            accountIDInPurchase = accountID;
                        } else {
                            accountIDState = ACCOUNT_ID_STATE_NOT_MATCH;
                            accountIDInPurchase = accountIdentifiers.getObfuscatedAccountId();
                        }
                    }
                }
            }
            this.accountIDState = accountIDState;
            this.accountID = accountIDInPurchase;
            this.roleId = cpRoleId;
            this.serverId = cpServerId;
            // The remaining fields are copied from the purchase unchanged.
            this.isAcknowledged = purchase.isAcknowledged();
            this.autoRenewing = purchase.isAutoRenewing();
            this.purchaseToken = purchase.getPurchaseToken();
            this.signature = purchase.getSignature();
            this.quantity = purchase.getQuantity();
            this.purchaseState = purchase.getPurchaseState();
            this.purchaseTime = purchase.getPurchaseTime();
        }
    }
}
