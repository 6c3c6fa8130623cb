/*
 * Does the AudioManager side of Bluetooth call routing for BluetoothAudioRouter. On API 31+ it
 * picks a Bluetooth entry from the available communication devices and makes it the communication
 * device; otherwise it uses startBluetoothSco. It tracks scoRouteActive, set by the router on SCO
 * connect or here after selecting a device, and scoStarting, which under a lock stops overlapping
 * starts. startScoRoute reads the SCO state on a background executor, then posts the start to the
 * handler, and reports failures through the router's notify methods. AudioManager errors are
 * logged and treated as false or as a no-op.
 */
package audio.bluetooth;

import app.voip.util.NetworkExecutor;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.zalsabex.sdk.helper.Logger;

class ScoRouter {

	private static final String logTag = "h";

	/**
	 * Guards scoStarting, which is written from the caller's thread and from the handler thread.
	 */
	private final Object lock = new Object();
	
	private final AudioManager audioManager;
	private final Handler handler;
	private final BluetoothAudioRouter router;
	
	private boolean scoRouteActive = false;
	/**
	 * True from a legacy start request until startSco finishes or the route is released.
	 */
	private boolean scoStarting = false;

	ScoRouter(AudioManager audioManager, Handler handler, BluetoothAudioRouter router) {
		this.audioManager = audioManager;
		this.handler = handler;
		this.router = router;
	}
	
	/**
	 * On API 31+ it fails when no Bluetooth device is found, sets the device only when it differs
	 * from the current one, and turns the speakerphone off; below API 31 it only turns the
	 * speakerphone off, so SCO must already be started.
	 */
	boolean routeToCommunicationDevice() {
		if (audioManager == null) return false;
		Logger.tag(logTag).debug("Routing to Bluetooth communication device");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			AudioDeviceInfo device = findCommunicationDevice();
			if (device == null) {
				Logger.tag(logTag).warn("No Bluetooth communication device is available");
				return false;
			} else {
				try {
					if (audioManager.getCommunicationDevice() != device) {
						audioManager.setCommunicationDevice(device);
					}
					audioManager.setSpeakerphoneOn(false);
				} catch (Exception e) {
					Logger.tag(logTag).error(e, "Failed to set Bluetooth communication device");
					return false;
				}
				return true;
			}
		} else {
			try {
				audioManager.setSpeakerphoneOn(false);
			} catch (Exception e) {
				Logger.tag(logTag).error(e, "Failed to route legacy Bluetooth communication");
				return false;
			}
			return true;
		}
	}

	boolean hasCommunicationDevice() {
		return findCommunicationDevice() != null;
	}

	/**
	 * Returns the first TYPE_BLUETOOTH_SCO entry if there is one, else the first BLE headset or
	 * speaker; for example [BLE_HEADSET, BLUETOOTH_SCO] returns the SCO entry, and it always
	 * returns null below API 31.
	 */
	private AudioDeviceInfo findCommunicationDevice() {
		if ((audioManager == null) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) return null;

		try {
			AudioDeviceInfo legacyDevice = null;
			for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
				if (device == null) continue;
				if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
					return device;
				} else if ((legacyDevice == null) && isBluetoothDevice(device)) {
					legacyDevice = device;
				}
			}
			return legacyDevice;
		} catch (Exception e) {
			Logger.tag(logTag).error(e, "Failed to query available communication devices");
			return null;
		}
	}

	boolean isBluetoothDevice(AudioDeviceInfo device) {
		if (device == null) return false;
		int type = device.getType();
		// A2DP is not among these types, so a media-only Bluetooth link does not count.
		return (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
			|| (type == AudioDeviceInfo.TYPE_BLE_HEADSET)
			|| (type == AudioDeviceInfo.TYPE_BLE_SPEAKER);
	}

	boolean isCommunicationDeviceBluetooth() {
		if ((audioManager == null) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) return false;

		try {
			return isBluetoothDevice(audioManager.getCommunicationDevice());
		} catch (Exception e) {
			Logger.tag(logTag).error(e, "Failed to query current communication device");
			return false;
		}
	}
	
	/**
	 * Any mode other than MODE_IN_COMMUNICATION, or a failed query, counts as not in a call;
	 * callers check again at each step because the mode can change.
	 */
	boolean isCommunicationMode() {
		if (audioManager == null) return false;

		try {
			return audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
		} catch (Exception e) {
			Logger.tag(logTag).error(e, "Failed to query audio mode for Bluetooth route");
			return false;
		}
	}
	
	boolean isScoRouteActive() {
		return scoRouteActive;
	}

	void markScoRouteActive() {
		scoRouteActive = true;
	}
	
	void markScoRouteInactive() {
		scoRouteActive = false;
	}
	
	/**
	 * Stops SCO if it is marked active or AudioManager reports it on, then clears a Bluetooth
	 * communication device and resets both flags; repeated calls only log and reset.
	 */
	void releaseScoRoute() {
		if (scoRouteActive || isScoOn()) {
			stopSco("releaseCommunicationRoute");
		} else {
			Logger.tag(logTag).debug("releaseCommunicationRoute: no active SCO route");
		}
		
		clearCommunicationDevice();
		scoRouteActive = false;
		synchronized (lock) {
			scoStarting = false;
		}
	}
	
	private void clearCommunicationDevice() {
		if ((audioManager == null) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) return;

		try {
			// Only a Bluetooth communication device is cleared, so any other chosen route stays in
			// place.
			if (isBluetoothDevice(audioManager.getCommunicationDevice())) {
				Logger.tag(logTag).debug("clear Bluetooth communication device");
				audioManager.clearCommunicationDevice();
			}
		} catch (Exception e) {
			Logger.tag(logTag).error(e, "Failed to clear Bluetooth communication device");
		}
	}
	
	/**
	 * Has three outcomes: failure outside a call; synchronous device routing on API 31+ when a
	 * device exists; otherwise an asynchronous legacy SCO start.
	 */
	void startScoRoute(int handlerId) {
		if (!isCommunicationMode()) {
			Logger.tag(logTag).debug("Skip SCO start outside communication mode");
			router.notifyRouteFailed(handlerId);
			return;
		}
		
		if ((Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) && hasCommunicationDevice()) {
			if (routeToCommunicationDevice()) {
				scoRouteActive = true;
				router.notifyRoute("bluetoothCommunicationDeviceActivated", handlerId);
			} else {
				router.notifyRouteFailed(handlerId);
			}
			return;
		}
		
		synchronized (lock) {
			//Check if SCO is not already being activated.
			if (scoStarting) {
				Logger.tag(logTag).debug("SCO operation already in progress");
				return;
			} else {
				scoStarting = true;
			}
		}
		
		//Perform AudioManager server queries from background
		NetworkExecutor.runInBackground(() -> {
			// The queried SCO state is used only in the start log message.
			boolean scoOn = isScoOn();
			
			//Perform actual SCO start on the handler thread
			handler.post(() -> {
				startSco(handlerId, scoOn);
			});
		});
	}
	
	private boolean isScoOn() {
		if (audioManager == null) return false;

		try {
			return audioManager.isBluetoothScoOn();
		} catch (Exception e) {
			Logger.tag(logTag).error(e, "Failed to query Bluetooth SCO state");
			return false;
		}
	}
	
	private void startSco(int handlerId, boolean scoOn) {
		try {
			// Mode is checked again because it may have changed during the background step;
			// success sends no notification, since the SCO state intent that the router handles
			// reports it.
			if (isCommunicationMode()) {
				if (audioManager.isBluetoothScoAvailableOffCall()) {
					Logger.tag(logTag).debug("startBluetoothSco (scoOnQuery=%s)", scoOn);
					audioManager.startBluetoothSco();
					audioManager.setBluetoothScoOn(true);
				} else {
					Logger.tag(logTag).debug("SCO not available");
					router.notifyRouteFailed(handlerId);
				}
			} else {
				Logger.tag(logTag).debug("Skip SCO start after async check outside communication mode");
				router.notifyRouteFailed(handlerId);
			}
		} catch (Exception e) {
			Logger.tag(logTag).error(e, "Failed to start Bluetooth SCO");
			router.notifyRouteFailed(handlerId);
		} finally {
			// Clearing the flag on every path lets a later startScoRoute proceed.
			synchronized (lock) {
				scoStarting = false;
			}
		}
	}
	
	private void stopSco(String caller) {
		// Does nothing when there is no AudioManager.
		if (audioManager != null) try {
			Logger.tag(logTag).debug("%s: stopBluetoothSco", caller);
			audioManager.stopBluetoothSco();
			audioManager.setBluetoothScoOn(false);
		} catch (Exception e) {
			Logger.tag(logTag).error(e, "Failed to stop Bluetooth SCO");
		}
	}
}
