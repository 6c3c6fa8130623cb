/*
 * Extends the Firebase messaging ListenerService so that each intent with the RECEIVE action,
 * after its normal handling, is also copied into a private SharedPreferences cache. The cache is a
 * JSON list of FcmRmtMsg entries, each holding the receive time and all intent extras as strings.
 * The whole list is rewritten on every change through getCachedMessages and setCachedMessages. A
 * separate boolean, true by default, turns caching on or off, and wipeMessages drops entries by
 * message id. The static helpers take any Context, so code outside the service can read and edit
 * the cache.
 */
package com.soldanor.freefireth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FFFirebaseMessagingService extends ListenerService {
	private static final String LOG_TAG = "FF_FCM_SVC";
	
	private static final String INTENT_ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String INTENT_EXTRA_KEY_MSG_ID = "google.message_id";
	private static final String INTENT_EXTRA_KEY_SENT_TIME = "google.sent_time";
	
	private static final String SHARED_PREFS_NAME = LOG_TAG;
	private static final String SHARED_PREFS_KEY_CACHE_RMT_MSG = "CACHE_RMT_MSG";
	private static final String SHARED_PREFS_KEY_RMT_MSG = "RMT_MSG";
	
	private static class FcmRmtMsg {
		public long RecvTime;
		public HashMap<String, String> Data;
	}
	public static void cacheRmtMsg(Context ctx, boolean b) {
		ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)
		   .edit()
		   .putBoolean(SHARED_PREFS_KEY_CACHE_RMT_MSG, b)
		   .apply();
	}
	/**
	 * Defaults to true, so caching stays on until cacheRmtMsg(ctx, false) has been stored.
	 */
	public static boolean shouldCacheRmtMsg(Context ctx) {
		return ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)
		          .getBoolean(SHARED_PREFS_KEY_CACHE_RMT_MSG, true);
	}
	/**
	 * Returns null when nothing is stored or when the JSON fails to parse, so callers must handle
	 * null as well as an empty list.
	 */
	public static List<FcmRmtMsg> getCachedMessages(Context ctx) {
		String json = getCachedMessagesString(ctx);
		if (json == null) return null;
		List<FcmRmtMsg> ret = null;
		Gson gson = new Gson();
		try {
			// The TypeToken keeps the element type that erasure would lose, so Gson builds
			// FcmRmtMsg objects rather than maps.
			Type type = new com.google.gson.reflect.TypeToken<List<FcmRmtMsg>>(){}.getType();
			ret = gson.fromJson(json, type);
		} catch (Throwable t) {
			Log.e(LOG_TAG, "getCachedMessages: " + t.getMessage(), t);
		}
		return ret;
	}
	public static String getCachedMessagesString(Context ctx) {
		return ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)
		          .getString(SHARED_PREFS_KEY_RMT_MSG, null);
	}
	public static void setCachedMessages(Context ctx, List<FcmRmtMsg> msgs) {
		Gson gson = new Gson();
		String json = null;
		// A null or empty list, or a serialisation failure, stores null. SharedPreferences treats
		// that as removing the key, so a later read returns null.
		if (msgs != null && !msgs.isEmpty()) {
			try {
				json = gson.toJson(msgs);
			} catch (Throwable t) {
				Log.e(LOG_TAG, "setCachedMessages: " + t.getMessage(), t);
			}
		}
		ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)
		   .edit()
		   .putString(SHARED_PREFS_KEY_RMT_MSG, json)
		   .apply();
	}
	/**
	 * Entries whose google.message_id equals any given id are left out of the rewritten list;
	 * entries without an id are kept. Example: a cache of [a, b, c] with ids {b} becomes [a, c].
	 * Wiping every entry removes the key.
	 */
	public static void wipeMessages(Context ctx, String[] messageIds) {
		if (messageIds == null || messageIds.length <= 0) return;
		List<FcmRmtMsg> msgs = FFFirebaseMessagingService.getCachedMessages(ctx);
		if (msgs == null) return;
		List<FcmRmtMsg> removedMsgs = new LinkedList<>();
		for (FcmRmtMsg msg : msgs) {
			boolean keep = false;
			for (String messageId : messageIds) {
				if (messageId.equals(msg.Data.get(INTENT_EXTRA_KEY_MSG_ID))) {
					keep = true;
					break;
				}
			}
			if (!keep) removedMsgs.add(msg);
		}
		FFFirebaseMessagingService.setCachedMessages(ctx, removedMsgs);
	}
	
	/**
	 * Rejects null or empty bundles and bundles without a message id, logging a warning for each.
	 */
	private void cacheMessage(Bundle bundle) {
		if (bundle == null) {
			Log.w(LOG_TAG, "cacheMessage: bundle is null");
			return;
		}
		if (bundle.size() <= 0) {
			Log.w(LOG_TAG, "cacheMessage: bundle is empty");
			return;
		}
		String messageId = bundle.getString(INTENT_EXTRA_KEY_MSG_ID);
		if (messageId == null || messageId.length() <= 0) {
			Log.w(LOG_TAG, "cacheMessage: msg id empty");
			return;
		}
		FcmRmtMsg fcmRmtMsg = new FcmRmtMsg();
		fcmRmtMsg.RecvTime = System.currentTimeMillis();
		fcmRmtMsg.Data = new HashMap<>();
		// Each extra is flattened with toString, so non-string values lose their type in the
		// cache.
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			fcmRmtMsg.Data.put(key, value.toString());
		}
		// Read, append, write back: the whole list is parsed and serialised again for every
		// message.
		List<FcmRmtMsg> cachedMsgs = getCachedMessages(this);
		if (cachedMsgs == null) cachedMsgs = new LinkedList<>();
		cachedMsgs.add(fcmRmtMsg);
		setCachedMessages(this, cachedMsgs);
	}
	
	@Override
	public void handleIntent(Intent intent) {
		// The base class handles the intent first. Caching happens afterwards, and only for the
		// RECEIVE action while caching is enabled.
		super.handleIntent(intent);
		String action = intent.getAction();
		if (!INTENT_ACTION_RECEIVE.equals(action)) return;
		if (!shouldCacheRmtMsg(this)) return;
		Bundle extras = intent.getExtras();
		cacheMessage(extras);
	}
	
	@Override
	public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
	}
	
	@Override
	public void onNewToken(@NonNull String s) {
		super.onNewToken(s);
	}
}
