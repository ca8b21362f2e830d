package com.jalvedex.cross.utils;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

/**
 * What the library knows of the device, collected once when CrossPromotion starts.
 */
public final class DeviceInfo {
	/**
	 * Stays false until collectDeviceInfo runs. It is true only when the state is MEDIA_MOUNTED,
	 * not read-only.
	 */
	public static boolean externalStorageWritable = false;
	/** sent to the server as udid */
	public static String androidId = null;
	
	/**
	 * Overwrites both fields on each call. A null ANDROID_ID is sent as an empty udid.
	 */
	public static void collectDeviceInfo(Context context) {
		externalStorageWritable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
