/*
 * Application subclass that installs MultiDex right after the base context is attached, before
 * onCreate runs.
 */
package com.soldanor.freefireth;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.ano.gshell.AnoApplication;

public class FFApplication extends AnoApplication {
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
