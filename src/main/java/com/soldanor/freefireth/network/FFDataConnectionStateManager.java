/*
 * Tracks mobile data connection changes and reports each one as a text message to the handler held
 * in _UnityHandler. One shared instance is created on first use, choosing a
 * TelephonyCallback-based subclass on API 31 and above or a PhoneStateListener-based one below
 * that. Callers set the main activity and handler, then call startMonitoringDataConnectionState
 * and later stopMonitoringDataConnectionState. Each callback turns the raw network type and state
 * codes into text through FFNetworkAPI before sending.
 */
package com.soldanor.freefireth.network;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.soldanor.freefireth.FFAndroidModule;
import com.soldanor.freefireth.FFMainActivity;

public abstract class FFDataConnectionStateManager extends FFAndroidModule
{
	protected static final String LOG_TAG = "FFDataConnStateMgr";
	private static final String DATA_CONNECTION_STATE_CHANGED = "OnDataConnectionStateChanged";
	
	public abstract void StartMonitoring();
    public abstract void StopMonitoring();
	
	private static FFDataConnectionStateManager instance;
	
	/**
	 * Creates the instance lazily under the class lock, so the API level is checked once and the
	 * same subclass is kept for the life of the process.
	 */
	public static synchronized FFDataConnectionStateManager I()
	{
		if (instance == null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				instance = new FFDataConnectionStateManager_31_ABOVE();
			else
				instance = new FFDataConnectionStateManager_16_TO_30();
		}
		return instance;
	}
	
	/**
	 * These static entry points are synchronized on the class, so start and stop calls from
	 * different threads run one at a time.
	 */
	public static synchronized void startMonitoringDataConnectionState()
	{
		I().StartMonitoring();
	}
	
	public static synchronized void stopMonitoringDataConnectionState()
	{
		I().StopMonitoring();
	}
	
	/**
	 * Reads the service through _MainActivity on each call, so SetMainActivity must run before
	 * monitoring starts.
	 */
	protected TelephonyManager TelephonyManager()
	{
		return (TelephonyManager) _MainActivity.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	private final static class FFDataConnectionStateManager_31_ABOVE extends FFDataConnectionStateManager
	{
		private class FFTelephonyCallback extends TelephonyCallback implements TelephonyCallback.DataConnectionStateListener
		{
			@Override
			public void onDataConnectionStateChanged(int state, int networkType)
			{
		        // The payload is "type|state": network type 13 with DATA_CONNECTED gives
		        // "4G|connected", and an unmapped type gives "null|connected" because Java string
		        // concatenation writes a null as "null".
		        FFMainActivity.FFSendToUnity(_UnityHandler, DATA_CONNECTION_STATE_CHANGED, FFNetworkAPI.getDataNetworkTypeString(networkType) + '|' + FFNetworkAPI.getDataNetworkStateString(state));
		    }
		}
		
		private FFTelephonyCallback _TelephonyCallback;
        
        @Override
        public void StartMonitoring()
        {
        	// Keeps one callback object, so a later stop can unregister the same object this call
        	// registered.
        	if (_TelephonyCallback == null)
        		_TelephonyCallback = new FFTelephonyCallback();
            try
            {
	            // Callbacks are delivered on the activity's main executor, so messages are sent
	            // from the main thread; any failure is logged and monitoring stays off.
	            TelephonyManager().registerTelephonyCallback(_MainActivity.getMainExecutor(), _TelephonyCallback);
            }
            catch (Throwable tr)
            {
            	Log.e(LOG_TAG, "TelephonyManager.registerTelephonyCallback", tr);
            }
        }
        
        @Override
        public void StopMonitoring()
        {
        	// A null callback means monitoring was never started, so there is nothing to
        	// unregister.
        	if (_TelephonyCallback != null)
        	{
	            try
	            {
		        	TelephonyManager().unregisterTelephonyCallback(_TelephonyCallback);
		        }
            	catch (Throwable tr)
	            {
	            	Log.e(LOG_TAG, "TelephonyManager.unregisterTelephonyCallback", tr);
	            }
    	    }
       	}
	}

	private final static class FFDataConnectionStateManager_16_TO_30 extends FFDataConnectionStateManager
	{
		private class FFPhoneStateListener extends PhoneStateListener
		{
			@Override
			public void onDataConnectionStateChanged(int state, int networkType)
			{
		        FFMainActivity.FFSendToUnity(_UnityHandler, DATA_CONNECTION_STATE_CHANGED, FFNetworkAPI.getDataNetworkTypeString(networkType) + '|' + FFNetworkAPI.getDataNetworkStateString(state));
		    }
		}
		
		private FFPhoneStateListener _PhoneStateListener;
        
        @Override
        public void StartMonitoring()
        {
        	if (_PhoneStateListener == null)
        		_PhoneStateListener = new FFPhoneStateListener();
            try
            {
            	// Registering the same listener again with the same mask replaces its earlier
            	// registration.
            	TelephonyManager().listen(_PhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            }
            catch (Throwable tr)
            {
            	Log.e(LOG_TAG, "TelephonyManager.listen LISTEN_DATA_CONNECTION_STATE", tr);
            }
        }
        
        @Override
        public void StopMonitoring()
        {
        	if (_PhoneStateListener != null)
        	{
	            try
	            {
		        	// LISTEN_NONE stops all events for this listener; the object is kept so a
		        	// later start can reuse it.
		        	TelephonyManager().listen(_PhoneStateListener, PhoneStateListener.LISTEN_NONE);
		        }
            	catch (Throwable tr)
	            {
	            	Log.e(LOG_TAG, "TelephonyManager.listen LISTEN_NONE", tr);
	            }
    	    }
       	}
	}
}
