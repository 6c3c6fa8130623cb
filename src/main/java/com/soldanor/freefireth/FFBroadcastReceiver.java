/*
 * Handles two broadcasts. After boot it asks FFLocalNotification to reschedule all local
 * notifications. For the local-notification action it unpacks the parcelled _NtfTask and its index
 * and has FFLocalNotification show it. A missing bundle or task ends handling quietly, and any
 * throwable is logged rather than propagated.
 */
package com.soldanor.freefireth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class FFBroadcastReceiver extends BroadcastReceiver {
	public static final String LOG_TAG = "FFBrdcstRecver";
	public static final String ACTION_LOCAL_NOTIFICATION = "com.soldanor.freefireth.action.LOCAL_NOTIFICATION";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null) {
			String log = "FFBroadcastReceiver.onReceive: context is null!!!";
			Log.w("FreeFire", log);
			return;
		}
		try {
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				FFLocalNotification._rescheduleAllLocalNtfs(context);
			}
			if (ACTION_LOCAL_NOTIFICATION.equals(intent.getAction())) {
				Bundle bundle = intent.getBundleExtra("LocalNotification");
				if (bundle == null) {
					return;
				}
				_NtfTask ntfTask = bundle.getParcelable("LocalNotification");
				if (ntfTask == null) {
					return;
				}
				// The index defaults to 0 when the extra is absent.
				int ntfId = intent.getIntExtra("LocalNotificationIndex", 0);
				FFLocalNotification._showLocalNtf(context, ntfTask, ntfId);
			}
		} catch (Throwable t) {
			String log = "FFBroadcastReceiver.onReceive";
			Log.e(LOG_TAG, log, t);
		}
	}
}
