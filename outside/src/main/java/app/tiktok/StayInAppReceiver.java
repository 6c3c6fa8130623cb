/*
 * Listens for the share-completion broadcast and forwards the outcome to the plugin registered as
 * "tiktok.share", which is looked up again on every receive.
 */
package app.tiktok;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.zalsabex.sdk.plugin.PluginManager;

import receiver.ReceiverRegistry;

/**
 * 接收分享结果的广播
 */
public class StayInAppReceiver extends BroadcastReceiver {

	private TiktokSharePlugin getTiktokPlugin() {
		return (TiktokSharePlugin) PluginManager.getInstance().getPlugin("tiktok.share");
	}

	/**
	 * 注册接收器
	 *
	 * @param activity 用于发起分享的Activity
	 * @return 注册的接收器
	 */
	public static StayInAppReceiver registerReceiver(Activity activity) {
		// Each call registers a new receiver; the caller keeps the returned one so it can
		// unregister it later.
		StayInAppReceiver receiver = new StayInAppReceiver();
		IntentFilter filter = new IntentFilter();
		// 过滤出分享成功发送的广播
		filter.addAction("com.aweme.opensdk.action.stay.in.dy");

		ReceiverRegistry.register(activity, receiver, filter, true);
		return receiver;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		TiktokSharePlugin tiktok = getTiktokPlugin();
		// A null intent or any action other than the filtered one is reported as a cancel rather
		// than a success.
		if (intent != null && TextUtils.equals(intent.getAction(), "com.aweme.opensdk.action.stay.in.dy")) {
			tiktok.onSuccess();
		} else {
			tiktok.onCancel();
		}
	}
}
