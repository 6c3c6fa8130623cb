/*
 * Subscribes and unsubscribes the device to Firebase messaging topics and reports each outcome as
 * JSON through FFMainActivity.FFSendToUnity. Each request's Task is kept in a map keyed by topic
 * until its continuation runs, so the Check methods can poll a pending request. Once a request
 * completes, its entry is gone and the Check methods return an empty string. The target game
 * object name is static and is read when a request completes, not when it is made.
 */
package com.soldanor.freefireth;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.HashMap;

public class FFFirebaseManager {
	private static String _UnitySendMessageGameObjectName;
	public static void SetUnitySendMessageGameObjectName(String gameObjectName) {
		_UnitySendMessageGameObjectName = gameObjectName;
	}
	
	@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
	private static HashMap<String, Task<Void>> _SubscribeTasks = new HashMap<>();
	@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
	private static HashMap<String, Task<Void>> _UnsubscribeTasks = new HashMap<>();
	
	/**
	 * Serialised with Gson as the payload. Failed is the negation of isSuccessful, so it is also
	 * true for cancelled tasks.
	 */
	private static class TopicResult {
		public String Topic;
		public boolean Completed;
		public boolean Cancelled;
		public boolean Failed;
		public String Exception;
	}
	
	public static void SubscribeTopic(final String topic) {
		Task<Void> task = FirebaseMessaging.getInstance().subscribeToTopic(topic);
		// A second request for the same topic replaces the stored task, and whichever continuation
		// runs first removes the entry.
		_SubscribeTasks.put(topic, task);
		// continueWith without an executor runs this callback on the main thread once the task
		// finishes, whether it succeeded, failed or was cancelled.
		task.continueWith(new Continuation<Void, Object>() {
			@Override
			public Object then(@NonNull Task<Void> task) throws Exception {
				_SubscribeTasks.remove(topic);
				TopicResult tr = new TopicResult();
				tr.Topic = topic;
				tr.Completed = task.isComplete();
				tr.Cancelled = task.isCanceled();
				tr.Failed = !task.isSuccessful();
				if (task.getException() != null)
					tr.Exception = task.getException().getMessage();
				FFMainActivity.FFSendToUnity(_UnitySendMessageGameObjectName, "OnSubscribedTopic", new Gson().toJson(tr));
				return null;
			}
		});
	}
	/**
	 * Mirrors SubscribeTopic, but uses the unsubscribe map and reports through
	 * OnUnsubscribedTopic.
	 */
	public static void UnsubscribeTopic(final String topic) {
		Task<Void> task = FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
		_UnsubscribeTasks.put(topic, task);
		task.continueWith(new Continuation<Void, Object>() {
			@Override
			public Object then(@NonNull Task<Void> task) throws Exception {
				_UnsubscribeTasks.remove(topic);
				TopicResult tr = new TopicResult();
				tr.Topic = topic;
				tr.Completed = task.isComplete();
				tr.Cancelled = task.isCanceled();
				tr.Failed = !task.isSuccessful();
				if (task.getException() != null)
					tr.Exception = task.getException().getMessage();
				FFMainActivity.FFSendToUnity(_UnitySendMessageGameObjectName, "OnUnsubscribedTopic", new Gson().toJson(tr));
				return null;
			}
		});
	}
	
	public static String CheckSubscribeTask(String topic) {
		Task<Void> task = _SubscribeTasks.get(topic);
		if (task == null) return "";
		// Topic is left unset here, so Gson, which skips nulls by default, omits it from the JSON;
		// Completed reads false while the task is still running.
		TopicResult tr = new TopicResult();
		tr.Completed = task.isComplete();
		tr.Cancelled = task.isCanceled();
		tr.Failed = !task.isSuccessful();
		if (task.getException() != null)
			tr.Exception = task.getException().getMessage();
		return new Gson().toJson(tr);
	}
	public static String CheckUnsubscribeTask(String topic) {
		Task<Void> task = _UnsubscribeTasks.get(topic);
		if (task == null) return "";
		TopicResult tr = new TopicResult();
		tr.Completed = task.isComplete();
		tr.Cancelled = task.isCanceled();
		tr.Failed = !task.isSuccessful();
		if (task.getException() != null)
			tr.Exception = task.getException().getMessage();
		return new Gson().toJson(tr);
	}
}
