// The part of src/main/java/com/ixtefen/sdkunity/IAP.java that waits for PaymentManager.processPayment, the
// payment without a chosen item, whose player picks the channel and item in the pay/android/view dialogs; it goes
// back into that class when they build.
package com.ixtefen.sdkunity;

public class IAP {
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

}
