/*
 * Connects a Unity game to a payment SDK through static entry points. Each call builds a GGPayment
 * from the active Session plus the shared locale, eligibility region and top-up limit, then hands
 * it to PaymentManager. Each asynchronous callback packs its outcome into a result object and
 * sends it to Unity under a named message through UnityMessage. Loaded payment channels are merged
 * into a static cache that ProcessPaymentWithChannelItem searches, and event denominations are
 * cached for ProcessEventPayment, so the load callbacks must arrive before the matching process
 * call. Methods returning String return "" once a request is started and an error text otherwise;
 * the real result arrives later as a Unity message.
 */
package com.ixtefen.sdkunity;

import androidx.annotation.NonNull;

import bolts.Task;

import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.LessIsMoreEvent;
import com.zalsabex.sdk.networking.model.PricingEvent;
import com.zalsabex.sdk.networking.service.PaymentApiService;
import com.ixtefen.pay.android.ErrorCode2;
import com.ixtefen.pay.android.PaymentCallback;
import com.ixtefen.pay.android.PaymentManager;
import com.ixtefen.pay.android.PurchaseCallback;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GGRedeemRequest;
import com.ixtefen.pay.android.data.GGRedeemResponse;
import com.ixtefen.pay.android.data.QueryPurchaseResult;
import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;
import com.ixtefen.pay.android.ndk.RebateOptionItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import config.AudioReportConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IAP {
	/**
	 * Returned instead of starting a request when there is no active session, so Unity can compare
	 * the returned string against this exact text.
	 */
	public static final String RETURN_NO_SESSION = "GGLoginSession.getCurrentSession() == null!";
	/**
	 * Request code passed to processPayment, processPaymentWithChannelItem and processEventPayment
	 * alike.
	 */
	public static final int PAYMENT_REQUEST_ID = 4658;
	/**
	 * Shared result handler for ProcessPayment and ProcessPaymentWithChannelItem; the message name
	 * tells Unity whether the transaction ended in failure.
	 */
	public static PaymentCallback PayResponseCallback = new PaymentCallback() {
		@Override
		public void onPaymentProcessed(TransactionStatus status, Exception ex, TransactionInfo info) {
			SdkUnity.Log("@IAP.PayResponseCallback: quantity: " + info.getQuantity());
			String callBack = "onPaymentProcessed";

			// Status values from CLOSED_WITH_ERROR upward count as failures, so this relies on the
			// ordering of the TransactionStatus values; such results go to
			// onPaymentProcessed_Exception instead of onPaymentProcessed.
			if (status.getValue() >= TransactionStatus.CLOSED_WITH_ERROR.getValue()) {
				callBack += "_Exception";
			}
			UnityMessage.getInstance().sendToUnity(callBack, Convert(info, status, ex));
		}
	};
	/**
	 * Receives event payment results and also the init failures forwarded from
	 * ProcessEventPayment.
	 */
	public static EventPayResponseCallbackImpl EventPayResponseCallback = new EventPayResponseCallbackImpl();

	/**
	 * Used by both LoadPaymentOptions overloads; the loaded channels are merged into the cache and
	 * the whole cache, not just this batch, is sent as onPaymentOptionsLoaded.
	 */
	public static PaymentManager.ChannelsCallback PaymentOptionsCallback = new PaymentManager.ChannelsCallback() {
		@Override
		public void onResultObtained(List<GGPayment.PaymentChannel> paymentChannels, Exception e) {
			GetPaymentChannelsResult res = new GetPaymentChannelsResult();
			if (e != null) {
				res.exception = e.getMessage();
			}

			// Runs before the null check because updatePaymentChannels ignores a null list on its
			// own.
			updatePaymentChannels(paymentChannels);
			if (paymentChannels != null) {
				// Sends the cache, so channels from earlier loads stay in the reply; on a null
				// load paymentChannels keeps its default and only the exception text is sent.
				res.paymentChannels = IAP.paymentChannels;
			}
			UnityMessage.getInstance().sendToUnity("onPaymentOptionsLoaded", res);
		}
	};

	/**
	 * Raw list of GGPayment.Denomination replaced by each LoadEventPaymentOptions reply; null
	 * until then, and searched by ProcessEventPayment.
	 */
	private static List eventDenominations = null;
	/**
	 * Raw list of GGPayment.PaymentChannel that grows across loads through updatePaymentChannels
	 * and is emptied by SetPaymentTestChannel and ClearPaymentOptions.
	 */
	private static List paymentChannels = new ArrayList();
	/**
	 * Applied to a payment builder only when non-null, so it affects payments built after
	 * SetLocale.
	 */
	public static Locale IAPLocale = null;
	public static String EligibilityRegion = null;
	/**
	 * Zero means no limit is given to the payment builders; ScanGoogleInAppPurchaseInventory
	 * passes it even when zero.
	 */
	private static int topupLimit = 0;

	/**
	 * Takes effect for payments built after this call; requests already started keep their locale.
	 */
	public static void SetLocale(String language, String country) {
		IAPLocale = new Locale(language, country);
	}

	public static void SetEligibilityRegion(String region) {
		EligibilityRegion = region;
	}

	public static void SetTopupLimit(int limit) {
		topupLimit = limit;
	}

	/**
	 * Switches the payment test channel and clears the cached payment channels.
	 */
	public static void SetPaymentTestChannel(boolean enable) {
		// The channel cache is emptied so channels loaded under the previous mode cannot be
		// selected by ProcessPaymentWithChannelItem.
		PaymentManager.setPaymentTestChannel(enable);
		if (paymentChannels != null) {
			paymentChannels.clear();
		}
	}

	/**
	 * Event denominations are emptied but not set to null, so a later ProcessEventPayment answers
	 * "Denomination not found!" rather than "No event denominations!".
	 */
	public static void ClearPaymentOptions() {
		if (paymentChannels != null) {
			paymentChannels.clear();
		}
		if (eventDenominations != null) {
			eventDenominations.clear();
		}
	}

	/**
	 * Any exception from the availability check, such as a missing activity, results in false.
	 */
	public static boolean IsGooglePlayServicesAvailable() {
		boolean isAvailable = false;
		try {
			int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(SdkUnity.getGameActivity());
			isAvailable = (result == ConnectionResult.SUCCESS);
		} catch (Exception e) {}
		return isAvailable;
	}

	/**
	 * Maps a transaction outcome into the Unity result. Each guarded getter has its own fallback:
	 * errorCode 0, transactionStatus -1, resultCode -1, appPoints 0, rebateId 0. A null info
	 * yields a general error with CLOSED_WITH_ERROR and the ERROR result code.
	 */
	public static ProcessPaymentResult Convert(TransactionInfo info, TransactionStatus status, Exception ex) {

		ProcessPaymentResult response = new ProcessPaymentResult();
		response.status = status.getValue();
		// Unity always receives a string here, empty when there was no exception.
		response.errorMessage = ex == null ? "" : ex.getMessage();

		if (info != null) {
			try {
				response.errorCode = info.getErrorCode();
			} catch (Exception e) {
				response.errorCode = 0;
			}
			try {
				// Any exception here, including one from a null status, becomes -1.
				response.transactionStatus  = info.getTransactionStatus().getValue();
			} catch (Exception e) {
				response.transactionStatus = -1;
			}
			try {
				response.resultCode = info.getResultCode().getValue();
			} catch (Exception e) {
				response.resultCode = -1;
			}
			response.transactionId = info.getTransactionId();
			response.quantity = info.getQuantity();
			response.name = info.getItemName();
			response.icon = info.getIconUrl();
			try {
				response.appPoints = info.getAppPoints();
			} catch (Exception e) {
				response.appPoints = 0;
			}
			try {
				response.rebateId = info.getRebateId();
			} catch (Exception e) {
				response.rebateId = 0;
			}
			response.remainingDays = info.getRemainingDays();
			response.transactionError = info.getTransactionError();
			response.extras = info.getExtras();
		} else {
			response.errorCode = ErrorCode2.PAYMENT_GENERAL_ERROR.getValue();
			response.transactionStatus = TransactionStatus.CLOSED_WITH_ERROR.getValue();
			response.resultCode = AudioReportConfig.Result.ERROR.getValue();
		}

		return response;
	}

	/**
	 * Converts the option list to an array for Unity; a null list leaves options null instead of
	 * an empty array, and the result code is forwarded unchanged.
	 */
	public static void GetRebateOptions(int serverId, int roleId) {
		PaymentManager.getRebateOptions(SdkUnity.getGameActivity(), serverId, roleId, new PaymentManager.RebateOptionsCallback() {
			@Override
			public void onGetRebateOptions(int result, List<RebateOptionItem> rebateOptionItemList) {

				GetRebateOptionsResult res = new GetRebateOptionsResult();
				res.result = result;
				res.options = null;
				if (rebateOptionItemList != null) {
					RebateOptionItem[] optionsArray = new RebateOptionItem[rebateOptionItemList.size()];
					rebateOptionItemList.toArray(optionsArray);
					res.options = optionsArray;
				}
				UnityMessage.getInstance().sendToUnity("onGetRebateOptions", res);
			}
		});
	}

	/**
	 * The ids are boxed into a raw list of Long; rebateIds must be non-null or the loop throws
	 * before any request starts.
	 */
	public static void GetRebateOptionsForRebateIds(int serverId, int roleId, long[] rebateIds) {
		ArrayList ids = new ArrayList();
		for (long rebateId : rebateIds) {
			ids.add(rebateId);
		}
		if (SdkUnity.ShouldLog()) {
			for (long rebate : rebateIds) {
				SdkUnity.Log("@IAP.GetRebateOptionsForRebateIds(): rebate: " + rebate);
			}
		}

		// Replies use the same onGetRebateOptions message and payload as GetRebateOptions, so
		// Unity handles both the same way.
		PaymentManager.getRebateOptionsByIds(SdkUnity.getGameActivity(), serverId, roleId, null, ids, new PaymentManager.RebateOptionsCallback() {
			@Override
			public void onGetRebateOptions(int result, List<RebateOptionItem> rebateOptionItemList) {

				GetRebateOptionsResult res = new GetRebateOptionsResult();
				res.result = result;
				res.options = null;
				if (rebateOptionItemList != null) {
					RebateOptionItem[] optionsArray = new RebateOptionItem[rebateOptionItemList.size()];
					rebateOptionItemList.toArray(optionsArray);
					res.options = optionsArray;
				}
				UnityMessage.getInstance().sendToUnity("onGetRebateOptions", res);
			}
		});
	}

	/**
	 * Requires an active session with an access token, since there is no session check before the
	 * token is read.
	 */
	public static void Redeem(int serverId, int roleId, long rebateId) {
		GGRedeemRequest request = new GGRedeemRequest(
			Session.getActiveSession().getAccessToken().getToken(),
			serverId,
			roleId,
			rebateId
		);
		// The redeem response object is forwarded as is, together with the integer result, as
		// onRedeemResultObtained.
		PaymentManager.redeem(SdkUnity.getGameActivity(), request, new PaymentManager.RedeemCallback() {
			@Override
			public void onRedeemResultObtained(int result, final GGRedeemResponse cardInfo) {

				RedeemResult res = new RedeemResult();
				res.result = result;
				res.response = cardInfo;
				UnityMessage.getInstance().sendToUnity("onRedeemResultObtained", res);
			}
		});
	}

	/**
	 * Exclusion ids are sent as decimal strings; for example excludeItems {5, 12} becomes ["5",
	 * "12"], and a null array becomes an empty list.
	 */
	public static String LoadPaymentOptions(int serverId, int roleId, String extra, boolean testMode,
			int[] excludeItems, long[] excludeRebates) {

		if (Session.getActiveSession() == null) {
			return RETURN_NO_SESSION;
		}

		ArrayList<String> excludeItemsList = new ArrayList<>();
		if (excludeItems != null) {
			for (int exclude : excludeItems) {
				excludeItemsList.add(Integer.toString(exclude));
			}
		}

		ArrayList<String> excludeRebatesList = new ArrayList<>();
		if (excludeRebates != null) {
			for (long exclude : excludeRebates) {
				excludeRebatesList.add(Long.toString(exclude));
			}
		}

		if (SdkUnity.ShouldLog()) {
			for (String item : excludeItemsList) {
				SdkUnity.Log("@IAP.LoadPaymentOptions(): item: " + item);
			}
			for (String rebate : excludeRebatesList) {
				SdkUnity.Log("@IAP.LoadPaymentOptions(): rebate: " + rebate);
			}
		}

		// The rebate id is fixed at -1 for this overload, whatever the excluded rebates are.
		GGPayment.GGPaymentBuilder builder = new GGPayment.GGPaymentBuilder()
			.setAppId(SdkUnity.appId)
			.setOpenId(Session.getActiveSession().getAccessToken().getOpenId())
			.setToken(Session.getActiveSession().getAccessToken().getToken())
			.setServerId(serverId)
			.setRoleId(roleId)
			.setPlatform(Session.getActiveSession().getPlatform())
			.setExtra(extra)
			.setTestMode(testMode)
			.setExcludeItems(excludeItemsList)
			.setExcludeRebates(excludeRebatesList)
			.setRebateId(-1);

		if (excludeRebatesList.size() <= 0) {
			builder.setRebateId(-1);
		}

		if (IAPLocale != null) {
			builder.setLocale(IAPLocale);
		}

		if (EligibilityRegion != null) {
			builder.setEligibilityRegion(EligibilityRegion);
		}

		if (topupLimit != 0) {
			builder.setTopupLimit(topupLimit);
		}

		GGPayment payment = builder.build();

		// The reply goes to PaymentOptionsCallback, which merges it into the channel cache before
		// notifying Unity.
		PaymentManager.loadPaymentChannels(SdkUnity.getGameActivity(), payment, PaymentOptionsCallback);
		return "";
	}

	/**
	 * With excludeRebate true the rebate id sent is -1; otherwise the given id, e.g. (false, 77)
	 * sends 77.
	 */
	public static String LoadPaymentOptions(int serverId, int roleId, String extra, boolean excludeRebate, long rebateId, boolean testMode) {

		if (Session.getActiveSession() == null) {
			return RETURN_NO_SESSION;
		}

		GGPayment.GGPaymentBuilder builder = new GGPayment.GGPaymentBuilder()
				.setAppId(SdkUnity.appId)
				.setOpenId(Session.getActiveSession().getAccessToken().getOpenId())
				.setToken(Session.getActiveSession().getAccessToken().getToken())
				.setServerId(serverId)
				.setRoleId(roleId)
				.setPlatform(Session.getActiveSession().getPlatform())
				.setExtra(extra)
				.setTestMode(testMode)
				.setRebateId(excludeRebate ? -1 : rebateId);

		if (IAPLocale != null) {
			builder.setLocale(IAPLocale);
		}

		if (EligibilityRegion != null) {
			builder.setEligibilityRegion(EligibilityRegion);
		}

		if (topupLimit != 0) {
			builder.setTopupLimit(topupLimit);
		}

		GGPayment payment = builder.build();

		PaymentManager.loadPaymentChannels(SdkUnity.getGameActivity(), payment, PaymentOptionsCallback);
		return "";
	}

	/**
	 * Queries the pending purchase orders on the UI thread and sends them to Unity.
	 */
	public static void ObtainPendingTransactions() {

		// The pending order query is started from the UI thread.
		SdkUnity.getGameActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				PaymentManager.obtainPendingTransactions(new SdkFacade.PluginCallback<PaymentApiService.ApiResponse>() {
					@Override
					public void onPluginResult(PaymentApiService.ApiResponse response) {
						ObtainPendingTransactionsResult res = new ObtainPendingTransactionsResult();

						// On success the result is 0, and a missing payload or order list gives
						// Unity an empty array rather than null.
						if (response.isSuccess()) {
							res.result = 0;
							res.errorMessage = "";
							QueryPurchaseResult result = (QueryPurchaseResult)response.getData();
							if (result != null) {
								if (result.orders != null) {
									res.transactions = new PendingTransaction[result.orders.size()];
									for (int i = 0; i < result.orders.size(); ++i) {
										QueryPurchaseResult.Order order = result.orders.get(i);
										PendingTransaction transaction = new PendingTransaction();
										transaction.id = order.id;
										// A null product list becomes an empty array, and null
										// server or role ids become 0 two lines below.
										if (order.productIds != null)
											transaction.productIds = order.productIds.toArray(new String[0]);
										else
											transaction.productIds = new String[0];
										transaction.serverId = (order.serverId != null) ? order.serverId.intValue() : 0;
										transaction.roleId = (order.roleId != null) ? order.roleId.intValue() : 0;
										res.transactions[i] = transaction;
									}
								}
								else {
									res.transactions = new PendingTransaction[0];
								}
							}
							else {
								res.transactions = new PendingTransaction[0];
							}
						}
						else {
							// On failure Unity gets the numeric error code and exception message
							// together with an empty transaction array.
							res.result = response.getErrorCode().getValue();
							res.errorMessage = response.getException().getMessage();
							res.transactions = new PendingTransaction[0];
						}
						UnityMessage.getInstance().sendToUnity("onObtainPendingTransactionsResult", res);

					}
				});

			}
		});

	}

	/**
	 * Pages through purchases with offset and limit; unlike the payment builders, the region and
	 * top-up limit are passed even when null or zero.
	 */
	public static String ScanGoogleInAppPurchaseInventory(final int offset, final int limit, final boolean pendingGooglePlayPayments) {

		// Also checks the access token, which the scan reads on the UI thread later.
		if (Session.getActiveSession() == null || Session.getActiveSession().getAccessToken() == null) {
			return RETURN_NO_SESSION;
		}

		SdkUnity.getGameActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PaymentManager.scanGoogleInAppPurchaseInventory(
					SdkUnity.getGameActivity(),
					SdkUnity.appId,
					Session.getActiveSession().getAccessToken().getToken(),
					offset,
					limit,
					EligibilityRegion,
					topupLimit,
					pendingGooglePlayPayments,
					new PurchaseCallback() {
						@Override
						public void onResult(@NonNull List<PurchaseCallback.PurchaseResult> dataList) {
							ScanGoogleInAppPurchaseInventoryResult res = new ScanGoogleInAppPurchaseInventoryResult();

							// With a null list Copy is skipped and res is sent as constructed.
							if (dataList != null) {
								res.Copy(dataList.toArray(new PurchaseCallback.PurchaseResult[dataList.size()]));
							}
							UnityMessage.getInstance().sendToUnity("onScanGoogleInAppPurchaseInventoryResult", res);
						}
					}
				);
			}
		});
		return "";
	}

	/**
	 * Opens the SDK purchase flow for the session's payment; the result arrives through
	 * PayResponseCallback.
	 */
	public static String ProcessPayment(int serverId, int roleId, String extra, long rebateId, boolean testMode) {
		if (Session.getActiveSession() == null) {
			return RETURN_NO_SESSION;
		}

		GGPayment.GGPaymentBuilder builder = new GGPayment.GGPaymentBuilder()
			.setAppId(SdkUnity.appId)
			.setOpenId(Session.getActiveSession().getAccessToken().getOpenId())
			.setToken(Session.getActiveSession().getAccessToken().getToken())
			.setServerId(serverId)
			.setRoleId(roleId)
			.setPlatform(Session.getActiveSession().getPlatform())
			.setExtra(extra)
			.setPaymentTestMode(testMode)
			.setRebateId(rebateId);

		if (IAPLocale != null) {
			builder.setLocale(IAPLocale);
		}

		if (EligibilityRegion != null) {
			builder.setEligibilityRegion(EligibilityRegion);
		}

		if (topupLimit != 0) {
			builder.setTopupLimit(topupLimit);
		}
		GGPayment payment = builder.build();
		PaymentManager.processPayment(SdkUnity.getGameActivity(), payment, PayResponseCallback, PAYMENT_REQUEST_ID);

		return "";
	}

	/**
	 * Pays for one cached item of one cached channel, so LoadPaymentOptions must have delivered
	 * that channel first.
	 */
	public static String ProcessPaymentWithChannelItem(int serverId, int roleId, String extra, String channelCode, String itemName, boolean testMode) {
		if (Session.getActiveSession() == null) {
			return RETURN_NO_SESSION;
		}

		// In test channel mode itemName is treated as a provisional transaction id and committed
		// directly, skipping the cache lookup.
		if (PaymentManager.isPaymentTestChannel()) {
			return commitPendingPayment(serverId, roleId, itemName);
		}

		GGPayment.PaymentChannel channelUnitySelected = null;
		if (paymentChannels != null) {
			for (GGPayment.PaymentChannel channel : (List<GGPayment.PaymentChannel>) paymentChannels) {
				// Ids are compared with equals on the cached value, so a null channelCode simply
				// finds nothing.
				if (channel.getChannelId().equals(channelCode)) {
					channelUnitySelected = channel;
					break;
				}
			}
		}

		GGPayment.Denomination itemUnitySelected = null;
		if (channelUnitySelected != null) {
			for (GGPayment.Denomination item : (List<GGPayment.Denomination>) channelUnitySelected.getDenominations()) {
				if (item.getItemId().equals(itemName)) {
					itemUnitySelected = item;
					break;
				}
			}
		}

		// A missing channel or item is logged and the same text is returned to Unity; no payment
		// is started.
		if (channelUnitySelected == null || itemUnitySelected == null) {
			String errMsg = "@IAP.ProcessPaymentWithChannelItem(): cannot find " + channelCode + ":" + itemName;
			SdkUnity.LogError(errMsg);
			return errMsg;
		}

		// No rebate id is set here; the selected denomination and channel id passed below identify
		// the purchase.
		GGPayment.GGPaymentBuilder builder = new GGPayment.GGPaymentBuilder()
			.setAppId(SdkUnity.appId)
			.setOpenId(Session.getActiveSession().getAccessToken().getOpenId())
			.setToken(Session.getActiveSession().getAccessToken().getToken())
			.setServerId(serverId)
			.setRoleId(roleId)
			.setPlatform(Session.getActiveSession().getPlatform())
			.setPaymentTestMode(testMode)
			.setExtra(extra);

		if (IAPLocale != null) {
			builder.setLocale(IAPLocale);
		}

		if (EligibilityRegion != null) {
			builder.setEligibilityRegion(EligibilityRegion);
		}

		if (topupLimit != 0) {
			builder.setTopupLimit(topupLimit);
		}

		GGPayment payment = builder.build();

		PaymentManager.processPaymentWithChannelItem(
			SdkUnity.getGameActivity(),
			payment,
			PayResponseCallback,
			itemUnitySelected,
			channelUnitySelected.getChannelId(),
			PAYMENT_REQUEST_ID
		);

		return "";
	}

	// Merges the loaded channels into the cached ones, replacing denominations with the same item id.
	private static void updatePaymentChannels(List paymentChannels1) {

		// Example: cache holds channel A with items x and y; loading A with y' and z leaves A with
		// x, y' and z, while an unknown channel B is appended whole.
		if (paymentChannels1 != null) {
			for (GGPayment.PaymentChannel channel1 : (List<GGPayment.PaymentChannel>) paymentChannels1) {
				GGPayment.PaymentChannel channel = null;
				for (GGPayment.PaymentChannel chan : (List<GGPayment.PaymentChannel>) IAP.paymentChannels) {
					if (chan.getChannelId().equals(channel1.getChannelId())) {
						channel = chan;
						break;
					}
				}
				if (channel == null) {
					IAP.paymentChannels.add(channel1);
				} else if (channel1.getDenominations() != null) {
					List denominations = channel.getDenominations();
					// A cached channel without denominations gets a fresh list, which is why
					// setDenominations is called after the loop.
					if (denominations == null) {
						denominations = new ArrayList();
					}
					itemsLoop: for (GGPayment.Denomination item1: (List<GGPayment.Denomination>) channel1.getDenominations()) {
						for (int i = 0; i < denominations.size(); ++i) {
							GGPayment.Denomination item = (GGPayment.Denomination)denominations.get(i);
							if (item1.getItemId().equals(item.getItemId())) {
								denominations.set(i, item1);
								continue itemsLoop;
							}
						}
						denominations.add(item1);
					}
					channel.setDenominations(denominations);
				}
			}
		}
	}

	/**
	 * Test-channel path: commits the provisional transaction and builds the Unity result itself on
	 * the UI thread; it returns "" at once.
	 */
	private static String commitPendingPayment(int serverId, int roleId, String provisionalTransactionId) {
		PaymentApiService.commitTestPurchase(serverId, roleId, provisionalTransactionId).continueWith(task -> {
			// A faulted, cancelled or empty task becomes an exception message, using the error's
			// message when present and otherwise "Cancelled".
			if (task.isFaulted() || task.isCancelled() || task.getResult() == null) {
				String errMsg = (task.getError() != null ? task.getError().getMessage() : "Cancelled");
				UnityMessage.getInstance().sendToUnity("onPaymentProcessed_Exception", buildErrorResult(errMsg));
			} else {
				final CommitResp commitResp = (CommitResp) task.getResult();
				ProcessPaymentResult response;
				// Any result code other than SUCCESS is reported with the server's own description
				// of the result.
				if (commitResp.getResultCode() != ResultCode.SUCCESS.getValue()) {
					String errMsg = commitResp.describeResult();
					UnityMessage.getInstance().sendToUnity("onPaymentProcessed_Exception", buildErrorResult(errMsg));
				} else {
					// On success the quantity is always 1, and the same values are repeated as
					// strings in extras for Unity.
					response = new ProcessPaymentResult();
					TransactionStatus txStatus = TransactionStatus.PROCESSED;
					response.status = txStatus.getValue();
					response.transactionStatus = txStatus.getValue();
					response.resultCode = AudioReportConfig.Result.SUCCESS.getValue();
					response.errorCode = ErrorCode2.SUCCESS.getValue();
					response.quantity = 1;
					response.transactionId = commitResp.getCurrentCommitTxnId();
					response.name = commitResp.getItemName();
					response.icon = commitResp.getItemIconUrl();
					response.appPoints = commitResp.getAppPointAmount();
					response.rebateId = commitResp.getRebateCardId();
					response.remainingDays = commitResp.getRemainingDays();
					Map<String, String> extras = new HashMap<>();
					extras.put("app_point_amount", String.valueOf(commitResp.getAppPointAmount()));
					extras.put("txn_id", commitResp.getCurrentCommitTxnId());
					extras.put("item_name", commitResp.getItemName());
					extras.put("item_icon", commitResp.getItemIconUrl());
					extras.put("rebate_card_id", String.valueOf(commitResp.getRebateCardId()));
					extras.put("remaining_days", String.valueOf(commitResp.getRemainingDays()));
					extras.put("quantity", String.valueOf(response.quantity));
					response.extras = extras;
					UnityMessage.getInstance().sendToUnity("onPaymentProcessed", response);
				}
			}
			return null;
		}, Task.UI_THREAD_EXECUTOR);
		return "";
	}

	/**
	 * Builds the failure result used by the test commit; a null message becomes "".
	 */
	private static ProcessPaymentResult buildErrorResult(String errMsg) {
		ProcessPaymentResult response = new ProcessPaymentResult();
		response.status = TransactionStatus.CLOSED_WITH_ERROR.getValue();
		response.transactionStatus = TransactionStatus.CLOSED_WITH_ERROR.getValue();
		response.resultCode = AudioReportConfig.Result.ERROR.getValue();
		response.errorCode = ErrorCode2.UNKNOWN_ERROR.getValue();
		response.errorMessage = errMsg == null ? "" : errMsg;
		return response;
	}

	/// event payments

	public static String LoadEventConfigs(String eventName, boolean latestConfig) {
		if (Session.getActiveSession() == null) {
			return RETURN_NO_SESSION;
		}
		PaymentManager.loadEventConfigs(SdkUnity.getGameActivity(), eventName, latestConfig, new PaymentManager.EventResultCallback() {
			@Override
			public void onEventResultObtained(int i, List<LessIsMoreEvent> list, Exception e) {
				LoadEventConfigsResult result = new LoadEventConfigsResult();
				result.result = i;
				if (e != null) {
					result.exception = e.getMessage();
				}
				result.eventsLessIsMore = list;
				UnityMessage.getInstance().sendToUnity("onLoadEventConfigsResult", result);
			}
		});

		return "";
	}

	/**
	 * Loads event prices; the reply replaces the cached event denominations, even with null, which
	 * ProcessEventPayment then reports as "No event denominations!".
	 */
	public static String LoadEventPaymentOptions(String eventName, int serverId, int characterId, String extra, boolean testMode) {
		if (Session.getActiveSession() == null) {
			return RETURN_NO_SESSION;
		}
		GGPayment.GGPaymentBuilder builder = new GGPayment.GGPaymentBuilder()
				.setAppId(SdkUnity.appId)
				.setOpenId(Session.getActiveSession().getAccessToken().getOpenId())
				.setToken(Session.getActiveSession().getAccessToken().getToken())
				.setServerId(serverId)
				.setRoleId(characterId)
				.setPlatform(Session.getActiveSession().getPlatform())
				.setExtra(extra)
				.setTestMode(testMode)
				.setRebateId(-1);

		if (IAPLocale != null) {
			builder.setLocale(IAPLocale);
		}

		if (EligibilityRegion != null) {
			builder.setEligibilityRegion(EligibilityRegion);
		}

		if (topupLimit != 0) {
			builder.setTopupLimit(topupLimit);
		}

		GGPayment payment = builder.build();

		PaymentManager.loadEventPaymentOptions(SdkUnity.getGameActivity(), payment, eventName, new PaymentManager.EventPricingCallback() {
			@Override
			public void onResultObtained(int i, List<GGPayment.Denomination> list, List<PricingEvent> pricingEvents, Exception ex) {
				GetEventsPricingResult result = new GetEventsPricingResult();
				result.result = i;
				if (ex != null) {
					result.exception = ex.getMessage();
				}
				eventDenominations = list;
				result.paymentOptions = list;
				result.pricingEvents = pricingEvents;
				UnityMessage.getInstance().sendToUnity("onEventPaymentOptionsLoaded", result);
			}
		});

		return "";
	}

	/**
	 * Needs denominations cached by LoadEventPaymentOptions; the item is looked up by its id.
	 */
	public static String ProcessEventPayment(String eventName, String itemId, String eventExtra, int serverId, int characterId, String extra, boolean testMode) {

		if (Session.getActiveSession() == null) {
			return RETURN_NO_SESSION;
		}

		if (eventDenominations == null) {
			return "No event denominations!";
		}

		GGPayment.Denomination unityItem = null;
		for (GGPayment.Denomination item : (List<GGPayment.Denomination>)eventDenominations) {
			if (item.getItemId().equals(itemId)) {
				unityItem = item;
				break;
			}
		}
		if (unityItem == null) {
			return "Denomination not found!";
		}

		// Modifies the cached denomination itself, so this extra stays on it for later calls with
		// the same item until the cache is replaced.
		unityItem.setEventExtra(eventExtra);

		GGPayment.GGPaymentBuilder builder = new GGPayment.GGPaymentBuilder()
				.setAppId(SdkUnity.appId)
				.setOpenId(Session.getActiveSession().getAccessToken().getOpenId())
				.setToken(Session.getActiveSession().getAccessToken().getToken())
				.setServerId(serverId)
				.setRoleId(characterId)
				.setPlatform(Session.getActiveSession().getPlatform())
				.setPaymentTestMode(testMode)
				.setExtra(extra);

		if (IAPLocale != null) {
			builder.setLocale(IAPLocale);
		}

		if (EligibilityRegion != null) {
			builder.setEligibilityRegion(EligibilityRegion);
		}

		if (topupLimit != 0) {
			builder.setTopupLimit(topupLimit);
		}

		GGPayment payment = builder.build();

		PaymentManager.processEventPayment(
				SdkUnity.getGameActivity(),
				payment,
				eventName,
				unityItem,
				PAYMENT_REQUEST_ID,
				new PaymentManager.EventPayInitCallback() {
					@Override
					public void onResultObtained(int i, String s, Exception e) {

						// Only a nonzero init result is forwarded as a failure; otherwise the
						// outcome arrives through EventPayResponseCallback.
						if (i != 0) {
							EventPayResponseCallback.onEventPayInitFailure(i, e);
						}
					}
				},
				EventPayResponseCallback
		);
		return "";
	}
}
