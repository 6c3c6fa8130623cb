// The part of src/main/java/com/ixtefen/sdkunity/IAP.java that waits for the Play Billing chain (BillingManager,
// GoogleBillingHelper, PurchaseCommitter) and PaymentManager's purchase, pending and inventory calls to build:
// processPayment, processPaymentWithChannelItem, processEventPayment, obtainPendingTransactions and
// scanGoogleInAppPurchaseInventory. These members go back into that class when they do.
package com.ixtefen.sdkunity;

public class IAP {
	public static PaymentCallback PayResponseCallback = new PaymentCallback() {
		@Override
		public void onPaymentProcessed(TransactionStatus status, Exception ex, TransactionInfo info) {
			SdkUnity.Log("@IAP.PayResponseCallback: quantity: " + info.getQuantity());
			String callBack = "onPaymentProcessed";

			// The check relies on TransactionStatus ordering: CLOSED_WITH_ERROR and every status
			// valued above it are reported to Unity under the "_Exception" callback name.
			if (status.getValue() >= TransactionStatus.CLOSED_WITH_ERROR.getValue()) {
				callBack += "_Exception";
			}
			UnityMessage.getInstance().sendToUnity(callBack, Convert(info, status, ex));
		}
	};
	public static EventPayResponseCallbackImpl EventPayResponseCallback = new EventPayResponseCallbackImpl();


	/**
	 * Queries the pending purchase orders on the UI thread and sends them to Unity.
	 */
	public static void ObtainPendingTransactions() {

		SdkUnity.getGameActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				PaymentManager.obtainPendingTransactions(new SdkFacade.PluginCallback<PaymentApiService.ApiResponse>() {
					@Override
					public void onPluginResult(PaymentApiService.ApiResponse response) {
						ObtainPendingTransactionsResult res = new ObtainPendingTransactionsResult();

						if (response.isSuccess()) {
							// Zero marks success. On failure the error code value is sent.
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
										// A null product list becomes an empty array, and a null
										// server or role id becomes 0.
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
	 * Returns at once. The scan itself runs on the UI thread, and its result goes to Unity
	 * separately.
	 */
	public static String ScanGoogleInAppPurchaseInventory(final int offset, final int limit, final boolean pendingGooglePlayPayments) {

		if (LoginSession.getCurrentSession() == null || LoginSession.getCurrentSession().getToken() == null) {
			return RETURN_NO_SESSION;
		}

		SdkUnity.getGameActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PaymentManager.scanGoogleInAppPurchaseInventory(
					SdkUnity.getGameActivity(),
					SdkUnity.appId,
					LoginSession.getCurrentSession().getToken().getAuthToken(),
					offset,
					limit,
					EligibilityRegion,
					topupLimit,
					pendingGooglePlayPayments,
					new PurchaseCallback() {
						@Override
						public void onResult(@NonNull List<PurchaseCallback.PurchaseResult> dataList) {
							ScanGoogleInAppPurchaseInventoryResult res = new ScanGoogleInAppPurchaseInventoryResult();

							// A null list leaves the result at its defaults.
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

	public static String ProcessPayment(int serverId, int roleId, String extra, long rebateId, boolean testMode) {
		if (LoginSession.getCurrentSession() == null) {
			return RETURN_NO_SESSION;
		}

		GGPayment.GGPaymentBuilder builder = new GGPayment.GGPaymentBuilder()
			.setAppId(SdkUnity.appId)
			.setOpenId(LoginSession.getCurrentSession().getToken().getOpenId())
			.setToken(LoginSession.getCurrentSession().getToken().getAuthToken())
			.setServerId(serverId)
			.setRoleId(roleId)
			.setPlatform(LoginSession.getCurrentSession().getPlatform())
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


	public static String ProcessPaymentWithChannelItem(int serverId, int roleId, String extra, String channelCode, String itemName, boolean testMode) {
		if (LoginSession.getCurrentSession() == null) {
			return RETURN_NO_SESSION;
		}

		// In test channel mode no cached channel or item is needed. The item name is committed
		// directly as the provisional transaction id, and the result arrives asynchronously.
		if (PaymentManager.isPaymentTestChannel()) {
			return commitPendingPayment(serverId, roleId, itemName);
		}

		// Channel and item must already be in the cache filled by LoadPaymentOptions. If either is
		// missing, the error text is returned in place of the usual empty string.
		GGPayment.PaymentChannel channelUnitySelected = null;
		if (paymentChannels != null) {
			for (GGPayment.PaymentChannel channel : (List<GGPayment.PaymentChannel>) paymentChannels) {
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

		if (channelUnitySelected == null || itemUnitySelected == null) {
			String errMsg = "@IAP.ProcessPaymentWithChannelItem(): cannot find " + channelCode + ":" + itemName;
			SdkUnity.LogError(errMsg);
			return errMsg;
		}

		// No rebate id is set on this payment, unlike ProcessPayment.
		GGPayment.GGPaymentBuilder builder = new GGPayment.GGPaymentBuilder()
			.setAppId(SdkUnity.appId)
			.setOpenId(LoginSession.getCurrentSession().getToken().getOpenId())
			.setToken(LoginSession.getCurrentSession().getToken().getAuthToken())
			.setServerId(serverId)
			.setRoleId(roleId)
			.setPlatform(LoginSession.getCurrentSession().getPlatform())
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


	/**
	 * Always returns an empty string at once. The commit result reaches Unity later under the same
	 * callback names used by PayResponseCallback.
	 */
	private static String commitPendingPayment(int serverId, int roleId, String provisionalTransactionId) {
		PaymentApiService.commitTestPurchase(serverId, roleId, provisionalTransactionId).continueWith(task -> {
			// A missing error with a faulted, cancelled or empty task is reported with the text
			// "Cancelled".
			if (task.isFaulted() || task.isCancelled() || task.getResult() == null) {
				String errMsg = (task.getError() != null ? task.getError().getMessage() : "Cancelled");
				UnityMessage.getInstance().sendToUnity("onPaymentProcessed_Exception", buildErrorResult(errMsg));
			} else {
				final CommitResp commitResp = (CommitResp) task.getResult();
				ProcessPaymentResult response;
				// A completed call with a non-success result code is still reported as an
				// exception, carrying the server's result description.
				if (commitResp.getResultCode() != ResultCode.SUCCESS.getValue()) {
					String errMsg = commitResp.describeResult();
					UnityMessage.getInstance().sendToUnity("onPaymentProcessed_Exception", buildErrorResult(errMsg));
				} else {
					// Builds the same shape Convert produces for a real purchase. Quantity is
					// fixed at 1, and the extras map repeats the values as strings.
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
	 * A null message is sent as an empty string.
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


	public static String ProcessEventPayment(String eventName, String itemId, String eventExtra, int serverId, int characterId, String extra, boolean testMode) {

		if (LoginSession.getCurrentSession() == null) {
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

		// This mutates the cached denomination, so the event extra stays on it for later calls
		// until the next LoadEventPaymentOptions replaces the list.
		unityItem.setEventExtra(eventExtra);

		GGPayment.GGPaymentBuilder builder = new GGPayment.GGPaymentBuilder()
				.setAppId(SdkUnity.appId)
				.setOpenId(LoginSession.getCurrentSession().getToken().getOpenId())
				.setToken(LoginSession.getCurrentSession().getToken().getAuthToken())
				.setServerId(serverId)
				.setRoleId(characterId)
				.setPlatform(LoginSession.getCurrentSession().getPlatform())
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

						// Only a nonzero init result is forwarded, as a failure. When init returns
						// zero, nothing is sent from here and the outcome comes through
						// EventPayResponseCallback.
						if (i != 0) {
							EventPayResponseCallback.onEventPayInitFailure(i, e);
						}
					}
				},
				EventPayResponseCallback
		);
		return "";
	}}
