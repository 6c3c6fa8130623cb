/*
 * Describes the item a committed Play purchase gave; Builder fills one instance and build returns
 * it. The getters rename the fields: getItemSku returns itemId, getAmount returns the app points,
 * and isPromotion returns the extraData flag.
 */
package com.ixtefen.pay.android.data;

/** The item a committed Play purchase gave, as the payment server named it. */
public class GoogleIapItemInfo {
    private String itemId;
    private String itemName;
    private String iconUrl;
    private int appPointAmount;
    private boolean extraData;

    public boolean isPromotion() { return extraData; }
    public String getItemName() { return itemName; }
    public int getAmount() { return appPointAmount; }
    public String getItemSku() { return itemId; }

    public static class Builder {
        /**
         * build returns this same instance, so each builder should make only one item.
         */
        private final GoogleIapItemInfo info = new GoogleIapItemInfo();

        public Builder setItemId(String itemId) { info.itemId = itemId; return this; }
        public Builder setItemName(String itemName) { info.itemName = itemName; return this; }
        public Builder setIconUrl(String iconUrl) { info.iconUrl = iconUrl; return this; }
        public Builder setAppPointAmount(int amount) { info.appPointAmount = amount; return this; }
        /** Whether the item came free with a promotion. */
        public Builder setExtraData(boolean promotion) { info.extraData = promotion; return this; }
        public GoogleIapItemInfo build() { return info; }
    }
}
