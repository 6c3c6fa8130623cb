/*
 * Routes call audio to a Bluetooth headset for the AudioRouter interface, deciding availability
 * from three sources: the headset profile proxy, the adapter's profile state and ScoRouter's
 * communication-device and SCO state. The SCO state, ACL connect and ACL disconnect intents enter
 * through handleIntent and drive two retry loops posted on the shared Handler: a profile-readiness
 * poll and a limited SCO reconnect. Results go to the RouteListener through the notify methods,
 * which ScoRouter also calls. releaseRoute, reset and release bump scoRetryGeneration, so SCO
 * retries already posted do nothing when they run.
 */
package audio.bluetooth;

import audio.route.AudioRouter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import java.util.List;

import com.zalsabex.sdk.helper.Logger;

public class BluetoothAudioRouter implements AudioRouter {

	private static final String TAG = "e";

	private final Context context;
	private final Handler handler;
	private final AudioRouter.RouteListener listener;
	private final ScoRouter scoRouter;

	private BluetoothAdapter adapter;
	private BluetoothProfile headsetProfile;
	/**
	 * Set by activateRoute and by ACL connects, and cleared when a headset is found, when polling
	 * gives up, by routeToBluetooth, on disconnect and by reset; pending polls stop once it is
	 * false, and isScoActive requires it.
	 */
	private boolean routeRequested = false;
	/**
	 * Counts profile polls since the last reset and stays between 0 and 8.
	 */
	private int profileRetries = 0;
	/**
	 * Counts SCO reconnects since the last successful SCO connect or activateRoute, capped at 3 by
	 * retryScoConnect.
	 */
	private int scoRetries = 0;
	/**
	 * A retry records this value when it is scheduled and runs only if the value has not changed
	 * since.
	 */
	private int scoRetryGeneration = 0;

	public BluetoothAudioRouter(Context context, AudioManager audioManager, Handler handler, AudioRouter.RouteListener listener) {
		this.context = context.getApplicationContext();
		this.handler = handler;
		this.listener = listener;

		scoRouter = new ScoRouter(audioManager, handler, this);
		// May be null on hardware without Bluetooth, so every adapter use first checks for null.
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public boolean hasHeadset() {
		// A headset counts if the profile proxy lists a connected device, if a Bluetooth
		// communication device is available (API 31+), or if the adapter reports the HEADSET
		// profile connected; the proxy check fails until onServiceConnected has stored a proxy.
		return hasConnectedHeadset() || scoRouter.hasCommunicationDevice() || isHeadsetProfileConnected();
	}

	@Override
	public boolean isRouteAvailable() {
		// Broader than hasHeadset: an SCO route already marked active, or a current communication
		// device that is Bluetooth, also makes the route available.
		return hasHeadset() || scoRouter.isScoRouteActive() || scoRouter.isCommunicationDeviceBluetooth();
	}

	@Override
	public boolean isScoActive() {
		// True only while a route request is still pending, so it turns false as soon as
		// routeToBluetooth or polling clears the request.
		return routeRequested && (isHeadsetProfileConnected() || scoRouter.hasCommunicationDevice());
	}

	@Override
	public void addIntentActions(IntentFilter filter) {
		filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
		filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
		filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
	}

	@Override
	public boolean hasBluetoothDevice(AudioDeviceInfo[] devices) {
		if (devices == null) return false;

		for (AudioDeviceInfo device : devices) {
			if (scoRouter.isBluetoothDevice(device)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean handleIntent(Context context, Intent intent, int count) {
		String action = intent.getAction();
		if ("android.media.ACTION_SCO_AUDIO_STATE_UPDATED".equals(action)) {
			onScoStateChanged(intent, count);
		} else if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {
			onDeviceConnected(count);
		} else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
			onDeviceDisconnected(count);
		} else {
			return false;
		}

		return true;
	}

	@Override
	public void activateRoute(final int count) {
		resetProfileRetries();
		resetScoRetries();
		markRouteRequested();
		connectHeadsetProfile(count);
		retryProfileReady(count);
	}

	@Override
	public boolean routeToBluetooth(final int count) {
		if (!hasHeadset()) {
			if (!scoRouter.isScoRouteActive()) {
				Logger.tag(TAG).debug("Skip Bluetooth communication route activation: no headset");
				return false;
			}
		}

		// Clearing the request before the mode check ensures that every path past this point ends
		// any pending profile poll.
		clearRouteRequested();
		if (!scoRouter.isCommunicationMode()) {
			Logger.tag(TAG).debug("Skip Bluetooth communication route outside communication mode");
			scoRouter.releaseScoRoute();
			return false;
		}

		if (scoRouter.hasCommunicationDevice() || scoRouter.isScoRouteActive()) {
			return scoRouter.routeToCommunicationDevice();
		}

		scoRouter.startScoRoute(count);
		return true;
	}

	@Override
	public void releaseRoute(final int count) {
		// Invalidates delayed SCO retries before tearing down the route; count is not used.
		scoRetryGeneration++;
		scoRouter.releaseScoRoute();
	}

	@Override
	public void reset() {
		// Also closes the proxy, so hasConnectedHeadset stays false until connectHeadsetProfile
		// runs again; it does not release SCO, which release and releaseRoute do.
		scoRetryGeneration++;
		resetProfileRetries();
		resetScoRetries();
		clearRouteRequested();
		closeHeadsetProfile();
	}

	@Override
	public void release() {
		scoRetryGeneration++;
		scoRouter.releaseScoRoute();
	}

	private void connectHeadsetProfile(final int count) {
		if (adapter == null) {
			return;
		}

		// Closing first means only one proxy is held; getProfileProxy binds asynchronously, and
		// the listener below fires later.
		closeHeadsetProfile();
		adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {

			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				if (profile == BluetoothProfile.HEADSET) {
					Logger.tag(TAG).debug("Bluetooth headset profile connected");
					headsetProfile = proxy;
					// Reports a route only if the newly stored proxy, or another source, already
					// shows a headset.
					if (hasHeadset()) {
						notifyRoute("bluetoothProfileConnected", count);
					}
				}
			}

			@Override
			public void onServiceDisconnected(int profile) {
				if (profile == BluetoothProfile.HEADSET) {
					Logger.tag(TAG).debug("Bluetooth headset profile disconnected");
					headsetProfile = null;
					notifyProfileEvent("bluetoothProfileDisconnected", count);
				}
			}
		}, BluetoothProfile.HEADSET);
	}

	// Polls once per second until a headset is reachable or the retries run out.
	private void retryProfileReady(final int count) {
		// A request cleared by routeToBluetooth, a disconnect or reset makes pending runs return
		// here. Example: a first call at 0s sees no headset and posts with profileRetries at 1;
		// the runs at 1s through 7s raise it to 8; the run at 8s finds 8 is not below 8 and
		// reports exhaustion, after nine checks in all.
		if (!routeRequested) {
			return;
		}

		if (hasHeadset()) {
			clearRouteRequested();
			resetProfileRetries();
			Logger.tag(TAG).debug("Bluetooth communication route available");
			notifyRoute("bluetoothProfileReady", count);
			return;
		}

		if (profileRetries < 8) {
			profileRetries++;
			Logger.tag(TAG).debug("Bluetooth headset profile not ready, retry %d", profileRetries);
			handler.postDelayed(() -> retryProfileReady(count), 1000L);
			return;
		}

		Logger.tag(TAG).warn("Bluetooth headset profile not ready after max retries");
		clearRouteRequested();
		resetProfileRetries();
		notifyProfileEvent("bluetoothProfileRetryExhausted", count);
	}

	private void closeHeadsetProfile() {
		if (headsetProfile == null) {
			return;
		}

		Logger.tag(TAG).debug("Closing Bluetooth headset profile proxy");
		// The finally block nulls the field even when closing throws, so a stale proxy is never
		// queried again.
		try {
			if (adapter != null) {
				adapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
			}
		} catch (Exception e) {
			Logger.tag(TAG).error(e, "Failed to close Bluetooth profile proxy");
		} finally {
			headsetProfile = null;
		}
	}

	private boolean hasConnectedHeadset() {
		if (headsetProfile == null) {
			return false;
		}

		// On API 31+ the runtime BLUETOOTH_CONNECT permission is required; without it the query is
		// skipped and the result is false.
		if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
			Logger.tag(TAG).warn("Missing BLUETOOTH_CONNECT permission, skip connected headset query");
			return false;
		}

		// A failed query is logged and treated as no connected headset.
		try {
			List<BluetoothDevice> devices = headsetProfile.getConnectedDevices();
			return devices != null && !devices.isEmpty();
		} catch (SecurityException e) {
			Logger.tag(TAG).error(e, "Missing permission while querying Bluetooth headset devices");
		} catch (Exception e) {
			Logger.tag(TAG).error(e, "Failed to query Bluetooth headset devices");
		}

		return false;
	}

	/**
	 * Uses the adapter-wide HEADSET state, so it works without a proxy, and returns false silently
	 * when the permission is missing.
	 */
	private boolean isHeadsetProfileConnected() {
		if (adapter == null) {
			return false;
		}

		if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		int state;
		try {
			state = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
		} catch (Exception e) {
			Logger.tag(TAG).error(e, "Failed to query Bluetooth headset profile state");
			return false;
		}

		return state == BluetoothProfile.STATE_CONNECTED;
	}

	/**
	 * Works like activateRoute but keeps scoRetries; the "bluetoothDeviceConnected" event is
	 * queued on the handler, so it arrives after this call returns.
	 */
	private void onDeviceConnected(final int count) {
		Logger.tag(TAG).debug("Bluetooth device connected, wait for headset profile");
		resetProfileRetries();
		markRouteRequested();
		connectHeadsetProfile(count);
		retryProfileReady(count);
		handler.post(() -> listener.onScoEvent(this, "bluetoothDeviceConnected", count));
	}

	private void onDeviceDisconnected(final int count) {
		Logger.tag(TAG).debug("Bluetooth device disconnected");
		clearRouteRequested();
		scoRouter.releaseScoRoute();
		// The disconnect profile event reaches the listener one second later, after SCO has
		// already been released.
		handler.postDelayed(() -> listener.onProfileEvent(this, "bluetoothDeviceDisconnected", count), 1000L);
	}

	private void onScoStateChanged(Intent intent, int count) {
		// AudioManager reports 1 for connected and 0 for disconnected; a missing extra gives -1,
		// which, like any other state, is ignored.
		int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
		Logger.tag(TAG).debug("SCO state = %s", state);

		if (state == 1) {
			onScoConnected(count);
		} else if (state == 0) {
			onScoDisconnected(count);
		}
	}

	private void onScoConnected(final int count) {
		// SCO that comes up while not in a call is torn down at once and reported as a media-mode
		// event.
		if (!scoRouter.isCommunicationMode()) {
			Logger.tag(TAG).debug("Release SCO connected outside communication mode");
			scoRouter.releaseScoRoute();
			notifyScoEvent("bluetoothScoConnectedInMediaMode", count);
			return;
		}

		scoRouter.markScoRouteActive();
		// A successful connect restores the full budget of three reconnects.
		scoRetries = 0;
		notifyRoute("bluetoothScoConnected", count);
	}

	private void onScoDisconnected(final int count) {
		scoRouter.markScoRouteInactive();
		if (!scoRouter.isCommunicationMode()) {
			notifyScoEvent("bluetoothScoDisconnectedInMediaMode", count);
		} else {
			// The reconnect is scheduled before the disconnect event is sent to the listener.
			retryScoConnect(count);
			notifyScoEvent("bluetoothScoDisconnected", count);
		}
	}

	private void retryScoConnect(final int count) {
		if (!scoRouter.isCommunicationMode()) {
			Logger.tag(TAG).debug("Skip SCO retry outside communication mode");
			return;
		}

		if (!hasHeadset()) {
			Logger.tag(TAG).debug("Skip SCO retry: no connected Bluetooth headset");
			notifyRouteFailed(count);
			return;
		}

		// Example: after three drops with no successful connect between them, scoRetries is 3, so
		// the fourth drop reports failure instead of retrying.
		if (scoRetries >= 3) {
			Logger.tag(TAG).warn("SCO retry limit reached");
			notifyRouteFailed(count);
			return;
		}

		scoRetries++;
		Logger.tag(TAG).debug("Retry SCO %s", scoRetries);
		final int generation = scoRetryGeneration;
		// The retry runs one second later and is skipped if releaseRoute, reset or release changed
		// the generation in the meantime.
		handler.postDelayed(() -> {
			if (generation == scoRetryGeneration) {
				scoRouter.startScoRoute(count);
			}
		}, 1000L);
	}

	private void markRouteRequested() {
		routeRequested = true;
	}

	private void clearRouteRequested() {
		routeRequested = false;
	}

	private void resetProfileRetries() {
		profileRetries = 0;
	}

	private void resetScoRetries() {
		scoRetries = 0;
	}

	/**
	 * The notify methods are package-private so that ScoRouter can report results through the same
	 * listener.
	 */
	void notifyRoute(String event, int count) {
		listener.onRoute(this, event, count);
	}

	void notifyRouteFailed(int count) {
		listener.onRouteFailed(this, count);
	}

	void notifyScoEvent(String event, int count) {
		listener.onScoEvent(this, event, count);
	}

	void notifyProfileEvent(String event, int count) {
		listener.onProfileEvent(this, event, count);
	}
}
