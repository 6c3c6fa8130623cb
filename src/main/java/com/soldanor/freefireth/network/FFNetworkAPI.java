/*
 * Answers network questions for the game layer through static methods that share one lazily
 * created instance for its activity and handler. It reports the current connection as "WIFI", a
 * mobile generation such as "4G", "Cellular" or "Unknown", and checks whether the active network
 * is a VPN. It holds a Wi-Fi signal level as a 0 to 1 fraction, refreshed by updateWifi or
 * updateWifiInfo and read by getWifiSignalLevel. It runs one traceroute at a time in the
 * background and sends the result as text. It also provides the code-to-text helpers used by
 * FFDataConnectionStateManager, and passes its activity and handler on to the two connection
 * managers.
 */
package com.soldanor.freefireth.network;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.soldanor.freefireth.FFAndroidModule;
import com.soldanor.freefireth.FFMainActivity;
import com.soldanor.freefireth.FFNetCommand.TraceRoute.Traceroute;
import com.soldanor.freefireth.FFNetCommand.TraceRoute.TracerouteCallback;
import com.soldanor.freefireth.FFNetCommand.TraceRoute.TracerouteResult;
import com.soldanor.freefireth.FFNetCommand.UCommandStatus;

public class FFNetworkAPI extends FFAndroidModule
{
	protected final static String	LOG_TAG					= "FFNetworkAPI";
	/**
	 * Set just before a traceroute starts and cleared in its finish callback; while it is set, new
	 * traceroute calls are refused.
	 */
	private static boolean			_IsRunningTraceRoute	= false;
	/**
	 * Holds -1 when the level is unknown or Wi-Fi is off; otherwise a fraction of the maximum
	 * signal level.
	 */
	public static float					WifiSignalLevel		= -1;
	private static WifiManager 		_WifiManager;
	
	public static synchronized FFNetworkAPI I()
	{
		if (instance == null)
			instance = new FFNetworkAPI();
		return instance;
	}
	
	private static FFNetworkAPI instance;
	
	/**
	 * Groups radio type codes into a generation label, for example code 8 gives "3G" and code 13
	 * gives "4G"; unlisted codes return null, which callers must handle.
	 */
	static String getDataNetworkTypeString(int networkType)
	{
		switch (networkType)
		{
		case TelephonyManager.NETWORK_TYPE_1xRTT ://7
		case TelephonyManager.NETWORK_TYPE_CDMA ://4
		case TelephonyManager.NETWORK_TYPE_EDGE ://2
		case TelephonyManager.NETWORK_TYPE_GPRS ://1
		case TelephonyManager.NETWORK_TYPE_IDEN ://11
			return "2G";
	
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA ://17
			// A null here makes getNetworkType fall back to "Cellular".
			return null;
			
		case TelephonyManager.NETWORK_TYPE_EHRPD ://14
		case TelephonyManager.NETWORK_TYPE_EVDO_0 ://5
		case TelephonyManager.NETWORK_TYPE_EVDO_A ://6
		case TelephonyManager.NETWORK_TYPE_EVDO_B ://12
		case TelephonyManager.NETWORK_TYPE_HSDPA ://8
		case TelephonyManager.NETWORK_TYPE_HSPA ://10
		case TelephonyManager.NETWORK_TYPE_HSPAP ://15
		case TelephonyManager.NETWORK_TYPE_HSUPA ://9
		case TelephonyManager.NETWORK_TYPE_UMTS ://3
			return "3G";
	
		case TelephonyManager.NETWORK_TYPE_LTE ://13
			return "4G";

		case 20:// TelephonyManager.NETWORK_TYPE_NR
			return "5G";

		default:
			return null;
		}
	}
	
	static String getDataNetworkStateString(int networkState)
	{
		switch (networkState)
		{
		case TelephonyManager.DATA_CONNECTED :
			return "connected";
		
		case TelephonyManager.DATA_CONNECTING :
			return "connecting";
			
		case TelephonyManager.DATA_DISCONNECTED :
			return "disconnected";

		case TelephonyManager.DATA_SUSPENDED :
			return "suspended";

		default :
			return null;
		}
	}
	
	/**
	 * Works out whether a connection exists and whether it is Wi-Fi, then names the mobile
	 * generation only for non-Wi-Fi connections.
	 */
	public static String getNetworkType()
	{
		Context context = I()._MainActivity.getApplicationContext();
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = false, wifi = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			NetworkCapabilities networkCapabilities;
			try
			{
				// If the active network or its capabilities cannot be read, the type is reported
				// as "Unknown" rather than guessed.
				networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
			}
			catch (Throwable tr)
			{
				return "Unknown";
			}
			
			if (networkCapabilities != null)
			{
				try
				{
					wifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
				}
				catch (Throwable tr)
				{
				}
				
				boolean vpn = false;
				
				try
				{
					vpn = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
				}
				catch (Throwable tr)
				{
				}
				
				try
				{
					connected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
				}
				catch (Throwable tr)
				{
				}
				// The network counts as connected if it carries cellular, Wi-Fi or VPN transport.
				connected |= (wifi | vpn);
			}
		}
		else
		{
			NetworkInfo networkInfo;
			try
			{
				networkInfo = connectivityManager.getActiveNetworkInfo();
			}
			catch (Throwable tr)
			{
				return "Unknown";
			}
			
			if (networkInfo != null)
			{
				try
				{
					connected = networkInfo.isConnected();
				}
				catch (Throwable tr)
				{
				}
				
				try
				{
					wifi = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
				}
				catch (Throwable tr)
				{
				}
	
				try
				{
					if (networkInfo.getType() == ConnectivityManager.TYPE_VPN)
					{
						
					}
				}
				catch (Throwable tr)
				{
				}
			
				try
				{
					if (networkInfo.getType() == 17)// ConnectivityManager.TYPE_VPN
					{
						
					}
				}
				catch (Throwable tr)
				{
				}
			}
		}
		
		// Order of checks: no connection gives "Unknown", Wi-Fi gives "WIFI", anything else gives
		// a mobile label.
		if (connected == false)
			return "Unknown";
		else if (wifi == true)
			return "WIFI";
		else
		{
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Reading the data network type is done only when the phone-state permission is
			// granted; without it the answer is the generic "Cellular".
			if (ContextCompat.checkSelfPermission(I()._MainActivity,
											Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
			{
				// API 24 and above use getDataNetworkType, older versions getNetworkType; for
				// example LTE (13) returns "4G", while an unmapped code or null falls through to
				// "Cellular".
				String networkType = getDataNetworkTypeString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? telephonyManager.getDataNetworkType() : telephonyManager.getNetworkType());
				if (networkType != null && networkType.length() > 0)
					return networkType;
			}
			return "Cellular";
		}
	}
	
	/**
	 * Returns false when no network is active or when any lookup throws, so callers see "not VPN"
	 * instead of an error.
	 */
	public static boolean isVPN()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) I()._MainActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean vpn = false;
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
				if (networkCapabilities != null)
					vpn |= networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
			}
			else
			{
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if (info != null)
				{
					if (info.getType() == 17)// ConnectivityManager.TYPE_VPN
						vpn = true;
				}
			}
		}
		catch (Throwable tr)
		{
		}
		return vpn;
	}
	
	public static float getWifiSignalLevel()
	{
		return WifiSignalLevel;
	}
	
	/**
	 * Refreshes WifiSignalLevel from the current connection; the intent argument is not read.
	 */
	public static void updateWifi(Intent intent)
	{
		if (_WifiManager == null)
			_WifiManager = (WifiManager) I()._MainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (_WifiManager.isWifiEnabled() == false)
		{
			WifiSignalLevel = -1;
			return;
		}
		
		// On API 31 and above this returns without touching WifiSignalLevel, so the previous value
		// remains.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			return;
		
		WifiInfo info = _WifiManager.getConnectionInfo();
		if (info == null)
		{
			WifiSignalLevel = -1;
			return;
		}
		// Below API 30 the RSSI is mapped onto 100 levels and divided by 100, so level 72 gives
		// 0.72; from API 30 it is divided by the device's own maximum level, for example 3 of 4
		// gives 0.75.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			WifiSignalLevel = WifiManager.calculateSignalLevel(info.getRssi(), 100) / (float) 100;
		else
			WifiSignalLevel = _WifiManager.calculateSignalLevel(info.getRssi()) / (float) _WifiManager.getMaxSignalLevel();
	}
	
	/**
	 * Computes the level from a WifiInfo supplied by the caller, so info must not be null; the
	 * WifiManager is looked up only on the API 30 and above path, where it is needed.
	 */
	public static void updateWifiInfo(WifiInfo info)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			WifiSignalLevel = WifiManager.calculateSignalLevel(info.getRssi(), 100) / (float) 100;
		else
		{
			if (_WifiManager == null)
				_WifiManager = (WifiManager) I()._MainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiSignalLevel = _WifiManager.calculateSignalLevel(info.getRssi()) / (float) _WifiManager.getMaxSignalLevel();
		}
	}
	
	public static void traceRoute(final String address, final int size)
	{
		// A second call while one is running is logged and dropped, so its caller gets no
		// completion message.
		if (_IsRunningTraceRoute)
		{
			Log.e("Unity", "<Tracert> Duplicate Call ");
			return;
		}
		
		try
		{
			TracerouteCallback callback = new TracerouteCallback() {
				@Override
				public void onTracerouteFinish(TracerouteResult result, UCommandStatus status)
				{
					// Clearing the flag first allows a new traceroute even if sending the result
					// fails.
					_IsRunningTraceRoute = false;
					Log.i("Unity", result == null ? "result = null" : "result node length " + result.getTracerouteNodeResults().size());
					if (result != null && status == UCommandStatus.CMD_STATUS_SUCCESSFUL)
						FFMainActivity.FFSendToUnity("__NetworkDetection__", "OnTraceRouteCompleted", result.toString());
					else
					{
						// A null result is reported with its own status code; the message carries
						// that status's ordinal and the target, as "ErrorCode:n|TargetIP:address".
						UCommandStatus s = (result == null ? UCommandStatus.CMD_STATUS_ERROE_NULL_RESULT : status);
						FFMainActivity.FFSendToUnity("__NetworkDetection__", "OnTraceRouteCompleted", "ErrorCode:" + s.ordinal() + "|TargetIP:" + address);
					}
				}
			};
			Traceroute t = new Traceroute(new Traceroute.Config(address).setThreadSize(size), callback);
			// The flag is set only after the Traceroute is built, so an exception from the
			// constructor does not leave later calls blocked.
			_IsRunningTraceRoute = true;
			AsyncTask.execute(t);
		}
		catch (Exception ex)
		{
			Log.e("Unity", "<Tracert> TraceRoute With Exception " + ex);
		}
	}
	
	/**
	 * Passes the activity on to both connection managers, which need it before they can reach
	 * system services.
	 */
	@Override
	public void SetMainActivity(FFMainActivity mainActivity)
	{
		super.SetMainActivity(mainActivity);
		FFDataConnectionStateManager.I().SetMainActivity(mainActivity);
		FFNetworkConnectionManager.I().SetMainActivity(mainActivity);
	}
	
	@Override
	public void SetUnityHandler(String unityHandler)
	{
		super.SetUnityHandler(unityHandler);
		FFDataConnectionStateManager.I().SetUnityHandler(unityHandler);
		FFNetworkConnectionManager.I().SetUnityHandler(unityHandler);
	}
}
