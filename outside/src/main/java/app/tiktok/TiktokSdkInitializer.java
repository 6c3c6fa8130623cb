/*
 * Reads the TikTok secret from account settings and, only when it is non-empty, wraps it in an
 * OpenApiConfig and initializes IntentHandlerFactory with it; otherwise it just logs that the key
 * is missing.
 */
package app.tiktok;

import android.content.Context;
import android.text.TextUtils;

import openapi.IntentHandlerFactory;
import openapi.OpenApiConfig;

import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.helper.Logger;

/**
 * Initialize Tiktok SDK
 */
public class TiktokSdkInitializer {
	public static void initialize(Context context) {
		String secretKey = AccountUtils.getTiktokSecret(context);
		if (!TextUtils.isEmpty(secretKey)) {
			OpenApiConfig configBuilder = new OpenApiConfig(secretKey);
			IntentHandlerFactory.init(configBuilder);
		} else {
			Logger.log("Tiktok Secret Key not found");
		}
	}
}
