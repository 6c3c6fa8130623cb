/*
 * Holds the parameters of one payment, together with the payment channels and denominations
 * offered for it. GGPaymentBuilder fills a single GGPayment field by field.
 * PaymentChannel.fromJsonArray turns the server's options list into channels of Denomination rows,
 * and findDenomination looks a row up by item id. Several getters read the same field under
 * different names: getBuyerId and getOpenId return openId, getToken and getAccessToken return
 * token, and getCountry and getAccountId return the eligibility region. Every class here is
 * Serializable, but a denomination's SkuDetails is not carried along.
 */
package com.ixtefen.pay.android.data;

import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One payment's parameters, made by GGPaymentBuilder from the game's session and the Unity call.
 */
public class GGPayment implements Serializable {
    private String appId;
    private String openId;
    private String token;
    /**
     * serverId and roleId are read through getAppServerId, and through getRoleId or getAppRoleId;
     * all three ints stay 0 when the builder never sets them.
     */
    private int serverId;
    private int roleId;
    private int platform;
    private String extra;
    /**
     * testMode and paymentTestMode are separate flags, set by setTestMode and setPaymentTestMode
     * respectively; neither implies the other.
     */
    private boolean testMode;
    private boolean paymentTestMode;
    private List<String> excludeItems;
    private List<String> excludeRebates;
    private long rebateId;
    /**
     * Left null when the builder never sets it.
     */
    private Locale locale;
    /**
     * Returned by both getCountry and getAccountId; setEligibilityRegion on the builder is its
     * only setter.
     */
    private String eligibilityRegion;
    /**
     * 0 stands for no limit: getLoginType returns null for 0 and the boxed value otherwise, so 500
     * gives Integer 500.
     */
    private int topupLimit;
    private List<String> itemIds;
    /**
     * The only field that can change after build, through setChannelId.
     */
    private String channelId;

    public String getAppId() { return appId; }
    public String getBuyerId() { return openId; }
    public String getToken() { return token; }
    public int getAppServerId() { return serverId; }
    public int getRoleId() { return roleId; }
    public int getPlatform() { return platform; }
    public String getExtra() { return extra; }
    public boolean isTestMode() { return testMode; }
    public boolean isPaymentTestMode() { return paymentTestMode; }
    public List<String> getExcludeItems() { return excludeItems; }
    public List<String> getExcludeRebates() { return excludeRebates; }
    public long getRebateId() { return rebateId; }
    public Locale getLocale() { return locale; }
    public String getAccessToken() { return token; }
    public String getOpenId() { return openId; }
    public int getAppRoleId() { return roleId; }
    public String getCountry() { return eligibilityRegion; }
    public int getTopupLimit() { return topupLimit; }
    public List<String> getItemIds() { return itemIds; }
    public List<String> getRebateIds() { return null; }
    public List<String> getAppItemIds() { return null; }
    public String getChannelId() { return channelId; }
    public void setChannelId(String channelId) { this.channelId = channelId; }

    /** The region whose purchase limits the eligibility check applies; with none the check is skipped. */
    public String getAccountId() { return eligibilityRegion; }

    /** The top-up limit of the eligibility check; null when none is set. */
    public Integer getLoginType() { return topupLimit == 0 ? null : topupLimit; }

    /** Mode 1 lists the options of app items; the game's payments use the pricing list (0). */
    public int getPaymentMode() { return 0; }

    public static class GGPaymentBuilder {
        /**
         * The builder fills one GGPayment, and build returns that same instance rather than a
         * copy. Setters called after build therefore still change the built payment, so use one
         * builder per payment.
         */
        private final GGPayment payment = new GGPayment();

        public GGPaymentBuilder setAppId(String appId) { payment.appId = appId; return this; }
        public GGPaymentBuilder setOpenId(String openId) { payment.openId = openId; return this; }
        public GGPaymentBuilder setToken(String token) { payment.token = token; return this; }
        public GGPaymentBuilder setServerId(int serverId) { payment.serverId = serverId; return this; }
        public GGPaymentBuilder setRoleId(int roleId) { payment.roleId = roleId; return this; }
        public GGPaymentBuilder setPlatform(int platform) { payment.platform = platform; return this; }
        public GGPaymentBuilder setExtra(String extra) { payment.extra = extra; return this; }
        public GGPaymentBuilder setTestMode(boolean testMode) { payment.testMode = testMode; return this; }
        public GGPaymentBuilder setPaymentTestMode(boolean testMode) { payment.paymentTestMode = testMode; return this; }
        public GGPaymentBuilder setExcludeItems(List<String> items) { payment.excludeItems = items; return this; }
        public GGPaymentBuilder setExcludeRebates(List<String> rebates) { payment.excludeRebates = rebates; return this; }
        public GGPaymentBuilder setRebateId(long rebateId) { payment.rebateId = rebateId; return this; }
        public GGPaymentBuilder setLocale(Locale locale) { payment.locale = locale; return this; }
        public GGPaymentBuilder setEligibilityRegion(String region) { payment.eligibilityRegion = region; return this; }
        public GGPaymentBuilder setTopupLimit(int limit) { payment.topupLimit = limit; return this; }

        public GGPayment build() { return payment; }
    }

    /**
     * A payment channel with its denominations. fromJsonArray sets only the id, name, icon and
     * items; description and flag come from the setters alone, and getPropertyFlags returns 0
     * until setFlag is called.
     */
    public static class PaymentChannel implements Serializable {
        private String channelId;
        private String name;
        private String icon;
        private String description;
        private int flag;
        private List<Denomination> items;

        public String getChannelId() { return channelId; }
        public void setChannelId(String channelId) { this.channelId = channelId; }
        public void setName(String name) { this.name = name; }
        public void setIcon(String icon) { this.icon = icon; }
        public String getIcon() { return icon; }
        public String getName() { return name; }
        public void setDescription(String description) { this.description = description; }
        public void setFlag(int flag) { this.flag = flag; }
        public int getPropertyFlags() { return flag; }
        public void setItems(List<Denomination> items) { this.items = items; }
        public List<Denomination> getDenominations() { return items; }
        public void setDenominations(List<Denomination> items) { this.items = items; }

        /** A channel needs an id and a list of denominations, which may be empty. */
        public boolean isValid() {
            // A channel from fromJsonArray always has a list, so its validity rests on the id
            // alone; a missing id becomes "" through optString and is rejected by isEmpty.
            return !TextUtils.isEmpty(channelId) && items != null;
        }

        /**
         * Scans in list order and returns the first denomination whose item id equals itemId;
         * returns null when the list is unset or nothing matches.
         */
        public Denomination findDenomination(String itemId) {
            if (items != null) {
                for (Denomination d : items) {
                    if (d.getItemId().equals(itemId)) return d;
                }
            }
            return null;
        }

        /** The options list: channels of {id, name, icon, items: [{id, name, app_point_amount, price, rebate_card_id}]}. */
        public static List<PaymentChannel> fromJsonArray(JSONArray array) {
            List<PaymentChannel> channels = new ArrayList<>();
            // A null array yields an empty list, and entries that are not JSON objects are skipped
            // rather than failing the parse.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json == null) continue;
                PaymentChannel channel = new PaymentChannel();
                // optString yields "" for a missing key, so id, name and icon are never null here.
                channel.channelId = json.optString("id");
                channel.name = json.optString("name");
                channel.icon = json.optString("icon");
                // Every parsed channel gets a list, even when "items" is absent.
                channel.items = new ArrayList<>();
                JSONArray items = json.optJSONArray("items");
                for (int j = 0; items != null && j < items.length(); j++) {
                    JSONObject item = items.optJSONObject(j);
                    if (item == null) continue;
                    // The options list carries no icon or bonus, so those take null, false and 0;
                    // the price stays the server's string exactly as given.
                    Denomination d = new Denomination(item.optString("name"), item.optString("id"), item.optInt("app_point_amount"),
                            null, item.optString("price"), false, 0, 0);
                    // optLong gives 0 when rebate_card_id is missing, and getRebateId then returns
                    // 0.
                    d.setRebateCardId(item.optLong("rebate_card_id"));
                    channel.items.add(d);
                }
                channels.add(channel);
            }
            return channels;
        }
    }

    /**
     * One buyable item of a channel. The constructor takes the display fields; the rebate card,
     * app item, names, event extra, subscription and SkuDetails are attached later through
     * setters.
     */
    public static class Denomination implements Serializable {
        private String name;
        private String itemId;
        private int appPointAmount;
        private String iconUrl;
        private String price;
        private boolean hasBonus;
        private int bonusAmount;
        private int oneTimeBonus;
        private long rebateCardId;
        private long appItemId;
        private String pointName;
        private String rebateName;
        private String eventExtra;
        private Subscription subscription;
        public String priceCode;
        /**
         * Marked transient, so the SkuDetails from Play Billing is dropped when the denomination
         * is serialized and reads back as null.
         */
        private transient SkuDetails skuDetails;

        public Denomination(String name, String itemId, int appPointAmount, String iconUrl, String price, boolean hasBonus,
                            int bonusAmount, int oneTimeBonus) {
            this.name = name;
            this.itemId = itemId;
            this.appPointAmount = appPointAmount;
            this.iconUrl = iconUrl;
            this.price = price;
            this.hasBonus = hasBonus;
            this.bonusAmount = bonusAmount;
            this.oneTimeBonus = oneTimeBonus;
        }

        public String getItemId() { return itemId; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getAppPointAmount() { return appPointAmount; }
        public String getIconUrl() { return iconUrl; }
        public String getPrice() { return price; }
        public int getBonusAmount() { return bonusAmount; }
        /**
         * Returns the rebate card id stored by setRebateCardId.
         */
        public long getRebateId() { return rebateCardId; }
        public void setRebateCardId(long rebateCardId) { this.rebateCardId = rebateCardId; }
        public void setAppItemId(long appItemId) { this.appItemId = appItemId; }
        public void setPointName(String pointName) { this.pointName = pointName; }
        public void setRebateName(String rebateName) { this.rebateName = rebateName; }
        public String getEventExtra() { return eventExtra; }
        public void setEventExtra(String eventExtra) { this.eventExtra = eventExtra; }
        /**
         * Same value as getEventExtra.
         */
        public String getExtraData() { return eventExtra; }
        public void setSubscription(Subscription subscription) { this.subscription = subscription; }
        /**
         * A denomination counts as a subscription exactly when a Subscription has been attached.
         */
        public boolean isSubscription() { return subscription != null; }
        public SkuDetails getSkuDetails() { return skuDetails; }
        public void setSkuDetails(SkuDetails skuDetails) { this.skuDetails = skuDetails; }

        /**
         * Subscription terms of a denomination; every field is final and set once in the
         * constructor.
         */
        public static class Subscription implements Serializable {
            public final int period;
            public final int status;
            public final long lastPaymentTime;
            public final long gracePeriodExpire;
            public final String introPrice;
            public final int introCycle;
            public final double introCurrencyAmount;
            public final long onHoldSince;

            public Subscription(int period, int status, long lastPaymentTime, long gracePeriodExpire, String introPrice,
                                int introCycle, double introCurrencyAmount, long onHoldSince) {
                this.period = period;
                this.status = status;
                this.lastPaymentTime = lastPaymentTime;
                this.gracePeriodExpire = gracePeriodExpire;
                this.introPrice = introPrice;
                this.introCycle = introCycle;
                this.introCurrencyAmount = introCurrencyAmount;
                this.onHoldSince = onHoldSince;
            }
        }
    }
}
