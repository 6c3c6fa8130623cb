/*
 * Converts a pricing JSON payload into lists of GGPayment.PaymentChannel. fromJson parses the
 * top-level object into private nested models (App, Promo, Subscription with Item and Info,
 * Channel with Info, Sku and Sub), plus rebate options and app items. buildPaymentChannels then
 * walks every channel and its skus, turning each sku into a denomination with promo bonus points,
 * subscription state and a rebate name. fromJsonString is the string entry point.
 * buildPaymentChannels reads the nested models through static accessors that take the instance as
 * an argument.
 */
package com.zalsabex.sdk.networking.model;

import android.text.TextUtils;

import com.zalsabex.sdk.helper.Logger;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GGPaymentAppItem;
import com.ixtefen.pay.android.ndk.RebateOptionItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields have no accessors; fromJson fills them directly and buildPaymentChannels reads them back.
 */
public class Pricing implements Serializable {
    private App app;
    private List<GGPaymentAppItem> appItems;
    private List<Channel> channels;
    private List<Promo> promoList;
    private List<RebateOptionItem> rebates;
    /**
     * Null when the payload has no "subscriptions" object, unlike promoList and channels, which
     * fromJson sets to empty lists when their arrays are missing.
     */
    private Subscription subscription;

    /**
     * A null object returns a Pricing with every field null. Otherwise each section is parsed on
     * its own, so a missing section does not stop the others from being read.
     */
    public static Pricing fromJson(JSONObject jSONObject) {
        Pricing pricing = new Pricing();
        if (jSONObject == null) {
            return pricing;
        }
        App appFromJson = App.fromJson(jSONObject.optJSONObject("app"));
        List<Promo> list = Promo.fromJsonArray(jSONObject.optJSONArray("promos"));
        // optJSONObject returns null for a missing or non-object value, and Subscription.fromJson
        // passes that null through.
        Subscription subscription = Subscription.fromJson(jSONObject.optJSONObject("subscriptions"));
        List<Channel> channels = Channel.fromJsonArray(jSONObject.optJSONArray("channels"));
        List<RebateOptionItem> rebates = RebateOptionItem.fromJsonArray(jSONObject.optJSONArray("rebates"));
        List<GGPaymentAppItem> appItems = GGPaymentAppItem.fromJsonArray(jSONObject.optJSONArray("app_items"));
        pricing.app = appFromJson;
        pricing.promoList = list;
        pricing.subscription = subscription;
        pricing.channels = channels;
        pricing.rebates = rebates;
        pricing.appItems = appItems;
        return pricing;
    }

    /**
     * Null or empty text and malformed JSON both return null, and the exception is logged. Callers
     * must handle that separately from the empty list returned for a valid payload with no
     * channels.
     */
    static List<GGPayment.PaymentChannel> fromJsonString(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            return buildPaymentChannels(new JSONObject(str));
        } catch (JSONException e) {
            Logger.exception(e);
            return null;
        }
    }

    /**
     * For each channel, builds a PaymentChannel whose denominations carry the sku's points and
     * price, the summed promo bonus, subscription state and rebate name. Because the object is
     * non-null, fromJson gives non-null promoList, channels and app, so those are used without
     * null checks.
     */
    private static List<GGPayment.PaymentChannel> buildPaymentChannels(JSONObject jSONObject) {
        if (jSONObject == null) {
            return null;
        }
        Pricing pricing = fromJson(jSONObject);
        App app = pricing.app;
        List<Promo> promoList = pricing.promoList;
        Subscription subscription = pricing.subscription;
        List<Channel> channels = pricing.channels;
        // Indexes rebate options by id so each sku's rebate card takes one lookup; if two options
        // share an id, the later one wins.
        Map<Long, RebateOptionItem> rebatesById = new HashMap<>();
        List<RebateOptionItem> rebates = pricing.rebates;
        if (rebates != null) {
            for (RebateOptionItem rebate : rebates) {
                rebatesById.put(rebate.rebateId, rebate);
            }
        }
        List<GGPayment.PaymentChannel> paymentChannels = new ArrayList<>();
        // Adds one PaymentChannel per channel entry, even when every sku is filtered out, in which
        // case its item list is empty.
        for (Channel channel : channels) {
            GGPayment.PaymentChannel paymentChannel = new GGPayment.PaymentChannel();
            paymentChannel.setChannelId(Channel.getId(channel));
            paymentChannel.setName(Channel.Info.getName(Channel.getInfo(channel)));
            paymentChannel.setIcon(Channel.Info.getIcon(Channel.getInfo(channel)));
            paymentChannel.setDescription(Channel.Info.getDescription(Channel.getInfo(channel)));
            paymentChannel.setFlag(Channel.Info.getFlag(Channel.getInfo(channel)));
            List<GGPayment.Denomination> denominations = new ArrayList<>();
            for (Channel.Sku sku : Channel.getItems(channel)) {
                String name = Channel.Sku.getName(sku);
                // app is never null here, but its icon and name are null when the payload has no
                // "app" object.
                String pointIcon = App.getPointIcon(app);
                String id = Channel.Sku.getId(sku);
                int appPointAmount = Channel.Sku.getAppPointAmount(sku);
                String price = Channel.Sku.getPrice(sku);
                // Both ids default to 0 when the sku JSON lacks them.
                long rebateCardId = Channel.Sku.getRebateCardId(sku);
                long appItemId = Channel.Sku.getAppItemId(sku);
                boolean hasBonus = false;
                int bonus = 0;
                int oneTimeBonus = 0;
                // Sum the bonus points of every promo that applies to this sku, each rounded up
                for (Promo promo : promoList) {
                    // A promo applies when its target_items list this sku id under this channel
                    // id, or when it is flagged for all items. An all-items promo needs no targets
                    // listed.
                    if (!Promo.matchesItem(promo, Channel.getId(channel), Channel.Sku.getId(sku)) && !Promo.isOnAllItems(promo)) {
                        continue;
                    }
                    // The bonus is a percentage of the sku's points, rounded up per promo. For 55
                    // points with two 10% promos, this gives ceil(5.5) + ceil(5.5) = 12, not 11. A
                    // promo whose app_point_bonus was missing holds NaN, and (int) Math.ceil(NaN)
                    // is 0, so it adds nothing.
                    int promoBonus = (int) Math.ceil(Channel.Sku.getAppPointAmount(sku) * Promo.getAppPointBonus(promo) / 100.0F);
                    bonus += promoBonus;
                    // oneTimeBonus is the share of bonus that comes from one-time promos; those
                    // points are counted in both totals.
                    if (Promo.isOneTimePromo(promo)) {
                        oneTimeBonus += promoBonus;
                    }
                }
                // hasBonus follows the total, so matching promos that each round to 0 points leave
                // it false.
                if (bonus > 0) {
                    hasBonus = true;
                }
                GGPayment.Denomination denomination = new GGPayment.Denomination(name, id, appPointAmount, pointIcon, price, hasBonus, bonus, oneTimeBonus);
                denomination.setRebateCardId(rebateCardId);
                denomination.setAppItemId(appItemId);
                denomination.setPointName(App.getPointName(app));
                // Only skus that carry a "subscription" object get subscription data; other skus
                // get no setSubscription call.
                if (Channel.Sku.getSubscription(sku) != null) {
                    Subscription.Item.Info itemInfo;
                    int status;
                    long lastPaymentTime;
                    long gracePeriodExpire;
                    long onHoldSince;
                    // Looks up stored state by channel id, then by sku id. The assignment inside
                    // the condition keeps itemInfo set for the branch below.
                    if (subscription != null
                            && (itemInfo = Subscription.getItemInfo(subscription, Channel.getId(channel), Channel.Sku.getId(sku))) != null) {
                        status = Subscription.Item.Info.getStatus(itemInfo);
                        lastPaymentTime = Subscription.Item.Info.getLastPaymentTime(itemInfo);
                        gracePeriodExpire = Subscription.Item.Info.getGracePeriodExpire(itemInfo);
                        onHoldSince = Subscription.Item.Info.getOnHoldSince(itemInfo);
                    } else {
                        lastPaymentTime = 0L;
                        gracePeriodExpire = 0L;
                        onHoldSince = 0L;
                        status = -1;
                    }
                    // The period and intro-offer values come from the sku's own subscription
                    // object, while the status and timestamps come from the separate subscriptions
                    // section.
                    denomination.setSubscription(new GGPayment.Denomination.Subscription(Channel.Sku.Sub.getPeriod(Channel.Sku.getSubscription(sku)), status, lastPaymentTime,
                            gracePeriodExpire, Channel.Sku.Sub.getIntroPrice(Channel.Sku.getSubscription(sku)), Channel.Sku.Sub.getIntroCycle(Channel.Sku.getSubscription(sku)),
                            Channel.Sku.Sub.getIntroCurrencyAmount(Channel.Sku.getSubscription(sku)), onHoldSince));
                }
                // Skus bound to a rebate card that cannot be purchased are left out
                RebateOptionItem rebateOptionItem = (RebateOptionItem) rebatesById.get(rebateCardId);
                // rebateCardId is boxed to a Long for the lookup. A sku whose id matches no rebate
                // option is kept, without a rebate name.
                if (rebateOptionItem != null) {
                    if (!rebateOptionItem.validToPurchase) {
                        // Skips denominations.add, so the denomination built above is discarded.
                        continue;
                    }
                    denomination.setRebateName(rebateOptionItem.name);
                }
                denominations.add(denomination);
            }
            paymentChannel.setItems(denominations);
            paymentChannels.add(paymentChannel);
        }
        return paymentChannels;
    }

    /**
     * Point display data shared by every denomination. With no "app" object both fields stay null;
     * when the object exists, each missing key becomes "".
     */
    private static class App implements Serializable {
        private String pointIcon;
        private String pointName;

        static String getPointIcon(App app) {
            return app.pointIcon;
        }

        static String getPointName(App app) {
            return app.pointName;
        }

        static App fromJson(JSONObject jSONObject) {
            App app = new App();
            if (jSONObject == null) {
                return app;
            }
            app.pointIcon = jSONObject.optString("point_icon", "");
            app.pointName = jSONObject.optString("point_name", "");
            return app;
        }
    }

    /**
     * One promotion: a percentage bonus on app points that covers either all items or the skus
     * listed per channel in targetItems.
     */
    private static class Promo implements Serializable {
        private float appPointBonus;
        private long id;
        private boolean isOnAllItems;
        private boolean isOneTimePromo;
        /**
         * Maps a channel id to the set of sku ids the promo targets, filled from target_items.
         */
        private Map<String, Set<String>> targetItems = new HashMap();

        static float getAppPointBonus(Promo promo) {
            return promo.appPointBonus;
        }

        static boolean isOnAllItems(Promo promo) {
            return promo.isOnAllItems;
        }

        static boolean isOneTimePromo(Promo promo) {
            return promo.isOneTimePromo;
        }

        /**
         * Called with the channel id first, then the sku id.
         */
        static boolean matchesItem(Promo promo, String str, String str2) {
            return promo.matchesTargetItem(str, str2);
        }

        static List<Promo> fromJsonArray(JSONArray jSONArray) {
            return parseList(jSONArray);
        }

        private boolean matchesTargetItem(String str, String str2) {
            Set<String> set;
            // Returns false when the channel id has no entry or maps to null.
            if (!this.targetItems.containsKey(str) || (set = this.targetItems.get(str)) == null) {
                return false;
            }
            return set.contains(str2);
        }

        private static Promo parse(JSONObject jSONObject) {
            if (jSONObject == null) {
                return null;
            }
            Promo promo = new Promo();
            promo.id = jSONObject.optLong("id");
            // optDouble without a fallback yields NaN when the key is missing.
            promo.appPointBonus = (float) jSONObject.optDouble("app_point_bonus");
            promo.isOnAllItems = jSONObject.optBoolean("is_on_all_items");
            promo.isOneTimePromo = jSONObject.optBoolean("is_one_time_promo");
            JSONObject optJSONObject = jSONObject.optJSONObject("target_items");
            if (optJSONObject == null) {
                return promo;
            }
            // Only array values are kept; other values under target_items are skipped. Entries go
            // through optString, so a number such as 42 is stored as "42" and still matches a
            // string sku id.
            Iterator<String> keys = optJSONObject.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                Object opt = optJSONObject.opt(next);
                if (opt instanceof JSONArray) {
                    HashSet hashSet = new HashSet();
                    // The set is registered before it is filled, so an empty array leaves a
                    // channel entry that matches no sku.
                    promo.targetItems.put(next, hashSet);
                    JSONArray jSONArray = (JSONArray) opt;
                    for (int i = 0; i < jSONArray.length(); i++) {
                        hashSet.add(jSONArray.optString(i));
                    }
                }
            }
            return promo;
        }

        /**
         * Entries that are not JSON objects make parse return null and are dropped; a null array
         * gives an empty list.
         */
        private static List<Promo> parseList(JSONArray jSONArray) {
            ArrayList arrayList = new ArrayList();
            if (jSONArray != null) {
                for (int i = 0; i < jSONArray.length(); i++) {
                    Promo parse = parse(jSONArray.optJSONObject(i));
                    if (parse != null) {
                        arrayList.add(parse);
                    }
                }
            }
            return arrayList;
        }
    }

    /**
     * Subscription state keyed first by channel id, then by sku id inside Item.
     */
    private static class Subscription implements Serializable {
        private Map<String, Item> channels;

        static Item.Info getItemInfo(Subscription subscription, String str, String str2) {
            return subscription.findInfo(str, str2);
        }

        static Subscription fromJson(JSONObject jSONObject) {
            return parse(jSONObject);
        }

        /**
         * Returns null when the channel id or the sku id is absent at either level.
         */
        private Item.Info findInfo(String str, String str2) {
            if (this.channels != null && this.channels.containsKey(str)) {
                Item item = this.channels.get(str);
                if (!(item == null || Item.getInfo(item) == null || !Item.getInfo(item).containsKey(str2))) {
                    // getInfo returns a raw Map, hence the cast.
                    return (Item.Info) Item.getInfo(item).get(str2);
                }
            }
            return null;
        }

        /**
         * A null object gives a null Subscription. Otherwise each value that is a JSON object
         * becomes an Item under its key, and other values are ignored.
         */
        private static Subscription parse(JSONObject jSONObject) {
            if (jSONObject == null) {
                return null;
            }
            Subscription subscription = new Subscription();
            subscription.channels = new HashMap();
            Iterator<String> keys = jSONObject.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                Object opt = jSONObject.opt(next);
                if (opt instanceof JSONObject) {
                    Item fromJson = Item.fromJson((JSONObject) opt);
                    if (fromJson != null) {
                        subscription.channels.put(next, fromJson);
                    }
                }
            }
            return subscription;
        }

        private static class Item implements Serializable {
            /**
             * Maps each sku id to the stored subscription state for that sku within one channel.
             */
            private Map<String, Info> info;

            static Map getInfo(Item item) {
                return item.info;
            }

            static Item fromJson(JSONObject jSONObject) {
                return parse(jSONObject);
            }

            /**
             * Follows the same pattern as Subscription.parse one level down: object values become
             * Info entries keyed by sku id.
             */
            private static Item parse(JSONObject jSONObject) {
                if (jSONObject == null) {
                    return null;
                }
                Item item = new Item();
                item.info = new HashMap();
                Iterator<String> keys = jSONObject.keys();
                while (keys.hasNext()) {
                    String next = keys.next();
                    Object opt = jSONObject.opt(next);
                    if (opt instanceof JSONObject) {
                        Info fromJson = Info.fromJson((JSONObject) opt);
                        if (fromJson != null) {
                            item.info.put(next, fromJson);
                        }
                    }
                }
                return item;
            }

            private static class Info implements Serializable {
                private long gracePeriodExpire;
                private long lastPaymentTime;
                private long onHoldSince;
                private int status;

                static long getGracePeriodExpire(Info info) {
                    return info.gracePeriodExpire;
                }

                static long getLastPaymentTime(Info info) {
                    return info.lastPaymentTime;
                }

                static long getOnHoldSince(Info info) {
                    return info.onHoldSince;
                }

                static int getStatus(Info info) {
                    return info.status;
                }

                static Info fromJson(JSONObject jSONObject) {
                    return parse(jSONObject);
                }

                private static Info parse(JSONObject jSONObject) {
                    if (jSONObject == null) {
                        return null;
                    }
                    Info info = new Info();
                    // Status defaults to -1 and the times to 0 when missing, matching the defaults
                    // buildPaymentChannels uses when no entry exists.
                    info.status = jSONObject.optInt("status", -1);
                    info.lastPaymentTime = jSONObject.optLong("last_payment_time", 0);
                    info.gracePeriodExpire = jSONObject.optLong("grace_period_expire", 0);
                    info.onHoldSince = jSONObject.optLong("on_hold_since", 0);
                    return info;
                }
            }
        }
    }

    /**
     * A payment channel with its display info and its purchasable skus.
     */
    private static class Channel implements Serializable {
        private String id;
        private Info info;
        private List<Sku> items;

        static String getId(Channel channel) {
            return channel.id;
        }

        static Info getInfo(Channel channel) {
            return channel.info;
        }

        static List<Sku> getItems(Channel channel) {
            return channel.items;
        }

        static List<Channel> fromJsonArray(JSONArray jSONArray) {
            return parseList(jSONArray);
        }

        /**
         * A null entry still yields a Channel, but with null id, empty Info and no items.
         */
        private static Channel parse(JSONObject jSONObject) {
            Channel channel = new Channel();
            if (jSONObject == null) {
                channel.info = Info.fromJson(null);
                channel.items = Sku.fromJsonArray(null);
                return channel;
            }
            channel.id = jSONObject.optString("id");
            channel.info = Info.fromJson(jSONObject.optJSONObject("info"));
            channel.items = Sku.fromJsonArray(jSONObject.optJSONArray("items"));
            return channel;
        }

        /**
         * Unlike the Promo and Sku lists, no entry is dropped. Every array slot yields a Channel,
         * so a non-object entry still becomes a channel with empty info and no items.
         */
        private static List<Channel> parseList(JSONArray jSONArray) {
            ArrayList arrayList = new ArrayList();
            if (jSONArray != null) {
                for (int i = 0; i < jSONArray.length(); i++) {
                    arrayList.add(parse(jSONArray.optJSONObject(i)));
                }
            }
            return arrayList;
        }

        /**
         * Display fields for a channel. A null object gives an Info with null strings and zero
         * numbers.
         */
        private static class Info implements Serializable {
            private long channelId;
            private String description;
            private int flag;
            private String icon;
            private String name;
            private int priority;

            static String getDescription(Info info) {
                return info.description;
            }

            static int getFlag(Info info) {
                return info.flag;
            }

            static String getIcon(Info info) {
                return info.icon;
            }

            static String getName(Info info) {
                return info.name;
            }

            static Info fromJson(JSONObject jSONObject) {
                return parse(jSONObject);
            }

            private static Info parse(JSONObject jSONObject) {
                Info info = new Info();
                if (jSONObject == null) {
                    return info;
                }
                info.channelId = jSONObject.optLong("channel_id", 0);
                // optString without a fallback returns "" for a missing key.
                info.name = jSONObject.optString("name");
                info.description = jSONObject.optString("description");
                info.priority = jSONObject.optInt("priority");
                info.icon = jSONObject.optString("icon");
                info.flag = jSONObject.optInt("flag");
                return info;
            }
        }

        /**
         * One purchasable denomination within a channel.
         */
        private static class Sku implements Serializable {
            private long appItemId;
            private int appPointAmount;
            private String currency;
            private float currencyAmount;
            private String id;
            private String name;
            private String price;
            private long rebateCardId;
            private Sub subscription;

            static long getAppItemId(Sku sku) {
                return sku.appItemId;
            }

            static int getAppPointAmount(Sku sku) {
                return sku.appPointAmount;
            }

            static String getId(Sku sku) {
                return sku.id;
            }

            static String getName(Sku sku) {
                return sku.name;
            }

            static String getPrice(Sku sku) {
                return sku.price;
            }

            static long getRebateCardId(Sku sku) {
                return sku.rebateCardId;
            }

            static Sub getSubscription(Sku sku) {
                return sku.subscription;
            }

            static List<Sku> fromJsonArray(JSONArray jSONArray) {
                return parseList(jSONArray);
            }

            /**
             * Returns null for a null object so parseList can drop it.
             */
            private static Sku parse(JSONObject jSONObject) {
                if (jSONObject == null) {
                    return null;
                }
                Sku sku = new Sku();
                sku.id = jSONObject.optString("id");
                sku.name = jSONObject.optString("name");
                sku.appPointAmount = jSONObject.optInt("app_point_amount");
                sku.price = jSONObject.optString("price");
                // Holds NaN when currency_amount is missing.
                sku.currencyAmount = (float) jSONObject.optDouble("currency_amount");
                sku.currency = jSONObject.optString("currency");
                sku.rebateCardId = jSONObject.optLong("rebate_card_id", 0);
                sku.appItemId = jSONObject.optLong("app_item_id", 0);
                // Stays null when the sku has no "subscription" object; that null is what makes
                // buildPaymentChannels skip subscription data.
                sku.subscription = Sub.fromJson(jSONObject.optJSONObject("subscription"));
                return sku;
            }

            /**
             * Non-object entries are dropped; a null array gives an empty list.
             */
            private static List<Sku> parseList(JSONArray jSONArray) {
                ArrayList arrayList = new ArrayList();
                if (jSONArray != null) {
                    for (int i = 0; i < jSONArray.length(); i++) {
                        Sku parse = parse(jSONArray.optJSONObject(i));
                        if (parse != null) {
                            arrayList.add(parse);
                        }
                    }
                }
                return arrayList;
            }

            /**
             * Subscription terms for a sku: its billing period and introductory offer.
             */
            private static class Sub implements Serializable {
                private double introCurrencyAmount;
                private int introCycle;
                private String introPrice;
                private int period;

                static double getIntroCurrencyAmount(Sub sub) {
                    return sub.introCurrencyAmount;
                }

                static int getIntroCycle(Sub sub) {
                    return sub.introCycle;
                }

                static String getIntroPrice(Sub sub) {
                    return sub.introPrice;
                }

                static int getPeriod(Sub sub) {
                    return sub.period;
                }

                static Sub fromJson(JSONObject jSONObject) {
                    return parse(jSONObject);
                }

                /**
                 * Returns null when the object is absent. Otherwise each missing key falls back to
                 * 0 or "".
                 */
                private static Sub parse(JSONObject jSONObject) {
                    if (jSONObject == null) {
                        return null;
                    }
                    Sub sub = new Sub();
                    sub.period = jSONObject.optInt("period", 0);
                    sub.introPrice = jSONObject.optString("intro_price", "");
                    sub.introCurrencyAmount = jSONObject.optDouble("intro_currency_amount", 0);
                    sub.introCycle = jSONObject.optInt("intro_cycle", 0);
                    return sub;
                }
            }
        }
    }
}
