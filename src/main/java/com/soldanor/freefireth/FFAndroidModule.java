/*
 * Base for modules that hold the main activity and a handler name, both null until their setters
 * run. The modules share one lazily created Gson instance, guarded by the class lock.
 */
package com.soldanor.freefireth;

import com.google.gson.Gson;

public abstract class FFAndroidModule {
	protected static final String LOG_TAG = "";
	protected FFMainActivity _MainActivity;
	protected String _UnityHandler;
	
	private static Gson _Gson;
	protected static synchronized Gson gson() {
		if (_Gson == null) {
			_Gson = new Gson();
		}
		return _Gson;
	}
	
	public void SetMainActivity(FFMainActivity mainActivity) {
		_MainActivity = mainActivity;
	}
	public void SetUnityHandler(String unityHandler) {
		_UnityHandler = unityHandler;
	}
}
