/*
 * Reads the whole file at path into memory and plays it through the vibrator. run copies the bytes
 * into a new MemoryFile stored in the shared utils.mf and duplicates that memory's file
 * descriptor. It then passes the descriptor, path and mode to a createStream factory, found by
 * reflection on utils.clazzVibrationEffect, and hands the resulting effect to utils.vibrator.
 */
package com.renviren.haptic;

import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

class HapticStreamTask implements Runnable {
		final String path;
		final int mode;
		final FFHapticUtils utils;
		HapticStreamTask(FFHapticUtils utils,String path, int mode){
			this.utils = utils;
			this.path = path;
			this.mode = mode;
		}
		@Override
		public void run() {
			FileInputStream fis = null;
			try{
				fis = new FileInputStream(path);
				// The byte array and the memory file are both sized from available(), so the
				// memory file holds exactly the bytes read here.
				final int length = fis.available();
				final byte[] byteArray = new byte[length];
				fis.read(byteArray);
				Log.d("FFHapticUtils", "duration:"+utils.getRTPStreamDuration(byteArray));
				// Frees the memory held in utils.mf before the next line replaces that field.
				utils.freeSharedMemory();
				utils.mf = new MemoryFile("run-act",length);
				
				utils.mf.writeBytes(byteArray, 0, 0, length);
				Log.d("FFHapticUtils", "memory file buffer length:"+length);
				ParcelFileDescriptor fd=null;
				try {
					Method m = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
					// MemoryFile's descriptor is reached by reflection, and dup gives createStream
					// its own copy of it.
					fd = ParcelFileDescriptor.dup((FileDescriptor) m.invoke(utils.mf));
				} catch (Exception e) {
					Log.w("FFHapticUtils", "Failed to get file descriptor.");
					e.printStackTrace();
				}
				if(fd == null){
					Log.e("FFHapticUtils", "Failed to get file descriptor.");
					return;
				}

				int apiLevel = Build.VERSION.SDK_INT;
				try {
					// Android 10 and later take the ParcelFileDescriptor itself, Android 8.0 to 9
					// take its raw FileDescriptor, and anything older plays nothing.
					if(apiLevel>=VERSION_CODES.Q) {  //Android 10
						VibrationEffect vibrationEffect =(VibrationEffect)utils.clazzVibrationEffect.getMethod("createStream",
								ParcelFileDescriptor.class,String.class,int.class).invoke(null ,fd, path,mode);
						utils.vibrator.vibrate(vibrationEffect);
					}else if(apiLevel>=VERSION_CODES.O) { //Android 8.0
						VibrationEffect vibrationEffect =(VibrationEffect)utils.clazzVibrationEffect.getMethod("createStream",
								FileDescriptor.class,String.class,int.class).invoke(null ,fd.getFileDescriptor(), path,mode);
						utils.vibrator.vibrate(vibrationEffect);
					}else {
						Log.e("FFHapticUtils", "The system is low than 26,does not support FF!!");
					}
				}  catch (Exception e) {
					// A missing createStream or a failed call is only logged, so run still returns
					// normally.
					e.printStackTrace();
					Log.w("FFHapticUtils", "The system doesn't integrate FF software");
				}

			}catch(Exception e){
				e.printStackTrace();
			}finally {
				if(fis!=null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	
}
