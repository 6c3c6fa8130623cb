/*
 * Drives payments through IAP's static Unity entry points against the local server and the
 * BillingClient hooks, reading each answer from the Unity message queue. setUp logs in a new guest
 * and resets IAP's static settings: the test channel is turned off, loaded payment options are
 * cleared, the eligibility region is removed and the top-up limit is set to 0. Outside the test
 * channel, ProcessPaymentWithChannelItem follows a load of the options, and it reports "cannot
 * find" for an item the load did not return. BillingClient.payNextFlow and addPurchase decide
 * whether the next billing flow pays and what the Play inventory holds. popup() waits for each
 * payment dialog so its buttons can be clicked.
 */
package com.ixtefen.sdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.ixtefen.pay.android.ErrorCode2;
import com.ixtefen.pay.android.data.TransactionStatus;
import com.ixtefen.pay.android.view.PaymentMethodDialog;
import com.soldanor.freefireadv.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.cache.TokenCache;
import com.zalsabex.sdk.helper.AccountIdHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** Payments as the game makes them through IAP, against the payment server's and Play Billing's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class IAPTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        String server = StandInServer.start().url();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        SdkUnity.setActivity(activity);
        SdkUnity sdk = new SdkUnity();
        sdk.init("10001", "local-app-key", "local-push-key", false);
        SdkUnity.setOverrideRootUrl(server);
        SdkUnity.setOverrideNewRootUrl(server);
        new TokenCache(activity).clearAll();
        sdk.logout();
        shadowOf(Looper.getMainLooper()).idle();
        UnityPlayer.messages.clear();
        sdk.login(4, false);
        next("OnLogin");
        // IAP's settings are static, so each one is reset here to keep one test's channel, region
        // or limit out of the next test.
        IAP.SetPaymentTestChannel(false);
        IAP.ClearPaymentOptions();
        IAP.SetEligibilityRegion(null);
        IAP.SetTopupLimit(0);
    }

    /** The JSON of the next message to Unity, which must be the given one. */
    private JSONObject next(String method) throws Exception {
        return new JSONObject(host.UnityMessages.next(method, 1500));
    }

    /**
     * Joins the item ids of the first payment channel only, separated by commas; items 201 then
     * 202 give "201,202".
     */
    private static String itemIds(JSONObject loaded) throws Exception {
        JSONArray items = loaded.getJSONArray("paymentChannels").getJSONObject(0).getJSONArray("items");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < items.length(); i++) ids.append(i == 0 ? "" : ",").append(items.getJSONObject(i).getString("itemId"));
        return ids.toString();
    }

    @Test
    public void loadPaymentOptionsFiltersTheServersItemsByRebateAndExclusions() throws Exception {
        // Loading returns at once, and the options arrive later in onPaymentOptionsLoaded.
        assertEquals("", IAP.LoadPaymentOptions(1, 1001, "x", false, 0L, false));
        assertEquals("201,202", itemIds(next("onPaymentOptionsLoaded")));

        // Cleared so that the second load does not reuse the first load's options.
        IAP.ClearPaymentOptions();
        // Compared with the first load, the excluded id and rebate array change the list from
        // 201,202 to 102,201, and the first item, 102, carries a bonus amount of 52.
        IAP.LoadPaymentOptions(1, 1001, "x", false, new int[]{101}, new long[]{8});
        JSONObject loaded = next("onPaymentOptionsLoaded");
        assertEquals("102,201", itemIds(loaded));
        JSONObject bonusPack = loaded.getJSONArray("paymentChannels").getJSONObject(0).getJSONArray("items").getJSONObject(0);
        assertEquals(52, bonusPack.getInt("bonusAmount"));
    }

    @Test
    public void aRefusedRequestEndsInTheServersError() throws Exception {
        // Role 0, unlike the 1001 used elsewhere, is refused by the server; the reply carries the
        // error text in "exception" and no channels.
        IAP.LoadPaymentOptions(1, 0, "x", true, -1L, false);
        JSONObject loaded = next("onPaymentOptionsLoaded");
        assertTrue(loaded.getString("exception").contains("error_params"));
        assertFalse(loaded.has("paymentChannels"));
    }

    @Test
    public void aGooglePlayPurchaseEndsAsThePlayerCancellingIt() throws Exception {
        IAP.LoadPaymentOptions(1, 1001, "x", true, -1L, false);
        next("onPaymentOptionsLoaded");
        // No payNextFlow was called, so the billing flow does not pay, and the purchase closes
        // with CLOSED_WITH_ERROR and PAYMENT_USER_CANCELLED.
        assertEquals("", IAP.ProcessPaymentWithChannelItem(1, 1001, "x", "201069", "102", false));
        JSONObject result = next("onPaymentProcessed_Exception");
        assertEquals((int) TransactionStatus.CLOSED_WITH_ERROR.getValue(), result.getInt("status"));
        assertEquals(ErrorCode2.PAYMENT_USER_CANCELLED.getValue(), result.getInt("errorCode"));
        // An item missing from the loaded options is refused in the return value, and no message
        // is queued for it.
        assertTrue(IAP.ProcessPaymentWithChannelItem(1, 1001, "x", "201069", "999", false).contains("cannot find"));
    }

    @Test
    public void aPurchaseOverTheTopUpLimitEndsInThatError() throws Exception {
        // With region SG and a limit of 1, buying item 102 goes over the limit and fails as
        // GOP_TOPUP_EXCEEDED.
        IAP.SetEligibilityRegion("SG");
        IAP.SetTopupLimit(1);
        IAP.LoadPaymentOptions(1, 1001, "x", true, -1L, false);
        next("onPaymentOptionsLoaded");
        IAP.ProcessPaymentWithChannelItem(1, 1001, "x", "201069", "102", false);
        JSONObject result = next("onPaymentProcessed_Exception");
        assertEquals(ErrorCode2.GOP_TOPUP_EXCEEDED.getValue(), result.getInt("errorCode"));
        assertEquals("GOP_TOPUP_EXCEEDED", result.getString("transactionError"));
    }

    @Test
    public void aPaidGooglePlayPurchaseIsCommittedConsumedAndReported() throws Exception {
        IAP.LoadPaymentOptions(1, 1001, "x", true, -1L, false);
        next("onPaymentOptionsLoaded");
        // Makes the next billing flow pay, so the purchase is committed to the server and reported
        // with the server's item data, 520 Diamonds for item 102.
        BillingClient.payNextFlow();
        IAP.ProcessPaymentWithChannelItem(1, 1001, "x", "201069", "102", false);
        JSONObject result = next("onPaymentProcessed");
        assertEquals("520 Diamonds", result.getString("name"));
        assertEquals(520, result.getInt("appPoints"));
        assertTrue(result.getString("transactionId").startsWith("TX"));

        IAP.ObtainPendingTransactions();
        // The paid purchase has been consumed, so no pending transaction mentions GPA.PAID any
        // more.
        assertFalse(next("onObtainPendingTransactionsResult").toString().contains("GPA.PAID"));
    }

    @Test
    public void anActivityResultWithoutDataClosesThePaymentInProgressOnce() throws Exception {
        IAP.LoadPaymentOptions(1, 1001, "x", true, -1L, false);
        next("onPaymentOptionsLoaded");
        IAP.ProcessPaymentWithChannelItem(1, 1001, "x", "201069", "101", false);
        // A null Intent on the payment request closes the payment in progress as cancelled. The
        // loop then runs the looper for about a second to show that no second report follows.
        SdkUnity.onActivityResult(activity, IAP.PAYMENT_REQUEST_ID, Activity.RESULT_CANCELED, null);
        assertEquals(ErrorCode2.PAYMENT_USER_CANCELLED.getValue(), next("onPaymentProcessed_Exception").getInt("errorCode"));
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void theTestChannelCreditsTheItemWithoutAPayment() throws Exception {
        // The test channel needs no loaded options and no billing, and it credits item 201
        // directly with its rebate 7 and 7 remaining days.
        IAP.SetPaymentTestChannel(true);
        assertEquals("", IAP.ProcessPaymentWithChannelItem(1, 1001, "x", "201069", "201", false));
        JSONObject result = next("onPaymentProcessed");
        assertEquals("Weekly Membership", result.getString("name"));
        assertEquals(7, result.getLong("rebateId"));
        assertEquals(7, result.getInt("remainingDays"));
    }

    /** A purchase of the player's account for server 1, role 1001, as the Play Store keeps it. */
    private Purchase purchase(String token, String account, String state) throws Exception {
        // purchaseState is parsed from the string, and the order id is "GPA." plus the token, so
        // purchase("other-1", ...) has the id GPA.other-1.
        return new Purchase(new JSONObject().put("orderId", "GPA." + token).put("productId", "101").put("purchaseToken", token)
                .put("purchaseState", Integer.parseInt(state)).put("quantity", 1)
                .put("obfuscatedAccountId", account).put("obfuscatedProfileId", "1#1001").toString(), "signature");
    }

    @Test
    public void aPurchaseOnPlayIsCommittedConsumedAndReported() throws Exception {
        // Derived from the active session's openID and the package name; only the purchase
        // carrying this id is treated as the player's during the scan.
        String account = AccountIdHelper.generate(Session.getActiveSession().getOpenId() + activity.getPackageName());
        BillingClient.addPurchase(purchase("paid-1", account, "1"));
        BillingClient.addPurchase(purchase("other-1", "another-account", "1"));

        // Before the scan both purchases count as pending, whatever account they belong to.
        IAP.ObtainPendingTransactions();
        JSONArray pending = next("onObtainPendingTransactionsResult").getJSONArray("transactions");
        assertEquals(2, pending.length());

        // The scan commits only the matching account's purchase of product 101, worth 100
        // Diamonds; the other purchase is listed in pendingResults with error "10".
        assertEquals("", IAP.ScanGoogleInAppPurchaseInventory(0, 10, true));
        JSONObject scan = next("onScanGoogleInAppPurchaseInventoryResult");
        JSONObject committed = scan.getJSONArray("results").getJSONObject(0);
        assertEquals(1, scan.getJSONArray("results").length());
        assertEquals("100 Diamonds", committed.getJSONObject("item").getString("itemName"));
        assertEquals(100, committed.getJSONObject("item").getInt("amount"));
        // Another account's purchase is left alone.
        assertEquals("10", scan.getJSONArray("pendingResults").getJSONObject(0).getString("error"));

        // After the scan only the other account's purchase is still pending.
        IAP.ObtainPendingTransactions();
        pending = next("onObtainPendingTransactionsResult").getJSONArray("transactions");
        assertEquals(1, pending.length());
        assertEquals("GPA.other-1", pending.getJSONObject(0).getString("id"));
    }

    @Test
    public void rebateCardsAreListedAndADayOfABoughtOneRedeemed() throws Exception {
        // Asking for rebate id 8 returns exactly that one rebate option.
        IAP.GetRebateOptionsForRebateIds(1, 1001, new long[]{8});
        JSONArray options = next("onGetRebateOptions").getJSONArray("options");
        assertEquals(1, options.length());
        assertEquals(8, options.getJSONObject(0).getLong("rebateId"));

        // Role 2002 has not bought rebate 7 yet, so redeeming it gives NO_AUTH. Buying item 201 on
        // the test channel grants that rebate with 7 days, and redeeming uses one day, leaving 6.
        IAP.Redeem(1, 2002, 7);
        assertEquals(ErrorCode2.NO_AUTH.getValue(), next("onRedeemResultObtained").getInt("result"));
        IAP.SetPaymentTestChannel(true);
        IAP.ProcessPaymentWithChannelItem(1, 2002, "x", "201069", "201", false);
        next("onPaymentProcessed");
        IAP.Redeem(1, 2002, 7);
        JSONObject redeemed = next("onRedeemResultObtained");
        assertEquals(0, redeemed.getInt("result"));
        assertEquals(6, redeemed.getJSONObject("response").getJSONArray("redeemList").getJSONObject(0).getInt("remainingDays"));
    }

    @Test
    public void eventsLoadAndAnEventPurchaseNeedsItsDenomination() throws Exception {
        IAP.LoadEventConfigs("spring", true);
        JSONObject configs = next("onLoadEventConfigsResult");
        assertEquals("spring", configs.getJSONArray("eventsLessIsMore").getJSONObject(0).getString("type"));

        // Event payments need the event's denominations loaded first. Before
        // LoadEventPaymentOptions nothing is accepted; afterwards 999, which is not among the
        // loaded items, is refused and 102 is accepted.
        assertEquals("No event denominations!", IAP.ProcessEventPayment("spring", "102", "e", 1, 1001, "x", false));
        IAP.LoadEventPaymentOptions("spring", 1, 1001, "x", false);
        assertEquals(102, next("onEventPaymentOptionsLoaded").getJSONArray("pricingEvents").getJSONObject(0).getJSONArray("items").getInt(0));
        assertEquals("Denomination not found!", IAP.ProcessEventPayment("spring", "999", "e", 1, 1001, "x", false));
        assertEquals("", IAP.ProcessEventPayment("spring", "102", "e", 1, 1001, "x", false));
        // No payNextFlow was called, so the event purchase also ends as cancelled.
        assertEquals(ErrorCode2.PAYMENT_USER_CANCELLED.getValue(), next("onEventPaymentProcessed_Exception").getInt("errorCode"));
    }

    /** The payment dialog shown last, once it is up. */
    private View popup() throws Exception {
        // Runs the looper for up to 500 rounds of 10 ms until the latest popup window is showing.
        // Because the latest window changes as each dialog opens, a second call returns the item
        // dialog instead of the method dialog.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (window != null && window.isShowing()) return window.getContentView();
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void aPaymentWithoutAnItemIsPickedInTheDialogsAndBought() throws Exception {
        // With no item given, a method dialog is opened and then an item dialog for Google Play.
        // Clicking the first pay_item_button in each reaches billing, which cancels because no
        // payNextFlow was set.
        assertEquals("", IAP.ProcessPayment(1, 1001, "x", -1L, false));
        View methods = popup();
        assertEquals("Choose a payment method", ((TextView) methods.findViewById(R.id.pay_list_title)).getText().toString());
        methods.findViewById(R.id.pay_item_button).performClick();
        View items = popup();
        assertTrue(((TextView) items.findViewById(R.id.pay_list_title)).getText().toString().contains("Google Play"));
        items.findViewById(R.id.pay_item_button).performClick();
        assertEquals(ErrorCode2.PAYMENT_USER_CANCELLED.getValue(), next("onPaymentProcessed_Exception").getInt("errorCode"));
    }

    @Test
    public void closingThePaymentDialogCancelsThePayment() throws Exception {
        IAP.ProcessPayment(1, 1001, "x", -1L, false);
        popup();
        // Dismissing the method dialog ends the pending payment with PAYMENT_USER_CANCELLED.
        PaymentMethodDialog.dismiss(false);
        JSONObject result = next("onPaymentProcessed_Exception");
        assertEquals(ErrorCode2.PAYMENT_USER_CANCELLED.getValue(), result.getInt("errorCode"));
    }
}
