// Stand-in for Google Play Billing's AcknowledgePurchaseParams (com.android.billingclient:billing, not served).
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    private String purchaseToken;

    public String getPurchaseToken() { return purchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) { params.purchaseToken = purchaseToken; return this; }
        /**
         * Returns the one object the builder holds, with no check, so a token that was never set
         * stays null. Play Billing's build instead throws IllegalArgumentException when no
         * purchase token is set.
         */
        public AcknowledgePurchaseParams build() { return params; }
    }
}
